/*
 * Polls the video SurfaceView every 750 ms on the main thread, copying it into a reused 160x90
 * bitmap and detecting the picture area in the copy callback. Results are applied on the main
 * thread, where a crop is reported once it repeats three times, or from a single snapshot while
 * paused. Polling ends when settled or closed; start begins it, and close frees the bitmap and the
 * worker thread.
 */
package io.github.dalranor.sunnytv.feature.player

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceView

import io.github.dalranor.sunnytv.feature.ambilight.VideoReadbackPacing
import io.github.dalranor.sunnytv.feature.ambilight.copyVideoPixels

/**
 * Samples small 160x90 copies of the video surface until the black-bar crop is
 * stable, then reports it.
 */
internal class VideoFrameCropper(
    private val surface: () -> SurfaceView?,
    private val paused: () -> Boolean = { false },
    private val readPixels: (Surface, Rect?, Bitmap, Handler, (Int) -> Unit) -> Unit =
        ::copyVideoPixels,
    private val changed: (PictureArea) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val thread = HandlerThread("sunnytv-framing").apply { start() }
    private val worker = Handler(thread.looper)
    private val bitmap = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888)
    private val pixels = IntArray(160 * 90)
    @Volatile private var closed = false
    private var settled = false
    // Guards the shared bitmap and pixel buffer so that only one copy uses them at a time.
    private var inFlight = false
    private var nextCaptureAt = 0L
    private var samples = 0
    private var repeats = 0
    private var candidate = PictureArea()
    private var applied = PictureArea()
    private val tick = object : Runnable {
        override fun run() {
            if (closed || settled) return
            // The tick reposts itself before any other check, so skipped ticks keep polling; only
            // closed or settled ends the loop.
            main.postDelayed(this, 750L)
            if (SystemClock.elapsedRealtime() < nextCaptureAt) return
            val view = surface()
            // An invalid surface skips this tick without taking inFlight.
            if (view == null || inFlight || !view.holder.surface.isValid) return
            inFlight = true
            val started = SystemClock.elapsedRealtime()
            val pausedAtStart = paused()
            readPixels(view.holder.surface, null, bitmap, worker) { status ->
                // A slow copy during playback stalls the video, so its result is
                // only used when the video was paused.
                val elapsed = SystemClock.elapsedRealtime() - started
                // A status of -1 is never counted as a slow copy, and a slow copy is still used if
                // playback was paused when it began.
                val unsafeDuringPlayback = status != -1 &&
                    VideoReadbackPacing.blocksPlayback(elapsed)
                val detected = if (!closed && (!unsafeDuringPlayback || pausedAtStart) &&
                    status == PixelCopy.SUCCESS
                ) {
                    bitmap.getPixels(pixels, 0, 160, 0, 0, 160, 90)
                    VideoGeometry.picture(pixels, 160, 90)
                } else null
                main.post {
                    inFlight = false
                    nextCaptureAt = SystemClock.elapsedRealtime() +
                        VideoReadbackPacing.cooldown(elapsed, 1)
                    if (closed) {
                        // A close during the copy left disposal to this point, since the bitmap
                        // could not be recycled while it was being written.
                        dispose()
                        return@post
                    }
                    // paused is checked both at copy start and on the result, so a snapshot
                    // spanning a resume does not settle the crop from one frame.
                    if (pausedAtStart && paused() && detected != null) {
                        // A paused picture does not change, so one snapshot settles the crop.
                        applied = detected
                        settled = true
                        changed(applied)
                        return@post
                    }
                    // Stop sampling rather than stall playback again; the current framing stays.
                    if (unsafeDuringPlayback) {
                        settled = true
                        Log.w(
                            "SunnyVideo",
                            "black-bar readback suspended: copy=${elapsed}ms; keeping current framing",
                        )
                        return@post
                    }
                    if (detected == null) return@post
                    samples++
                    if (detected == candidate) repeats++ else { repeats = 1; candidate = detected }
                    // applied starts as the default area, so a stable default crop is never
                    // reported, and an unchanged crop is not reported twice; detections A, A, A
                    // report A on the third sample.
                    if (repeats >= 3 && applied != candidate) { applied = candidate; changed(applied) }
                    // A settled default area keeps sampling, up to twelve samples in all.
                    if (repeats >= 3 && applied != PictureArea()) {
                        settled = true
                    } else if (samples >= 12) {
                        // Give up after twelve samples without a stable crop.
                        settled = true
                    }
                }
            }
        }
    }
    fun start() { main.post(tick) }
    fun close() {
        if (closed) return
        closed = true
        main.removeCallbacks(tick)
        // An in-flight copy still writes to the bitmap; it is released once the result arrives.
        if (!inFlight) dispose()
    }
    private fun dispose() {
        if (!bitmap.isRecycled) bitmap.recycle()
        thread.quitSafely()
    }
}
