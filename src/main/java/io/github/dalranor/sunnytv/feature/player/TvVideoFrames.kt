/*
 * Builds the Media3 effect chain that taps 64x36 GPU readbacks, frames the picture and stretches
 * it to the display aspect. Readbacks are gated by a busy flag and a pacing deadline, then
 * analysed on a worker thread that detects black bars for the cropping modes and feeds zone
 * colours to the lights. A generation counter, bumped on each mode change, keeps frames sampled
 * under an older mode from settling a newer one. close ends the idle loop, the lights session and
 * the worker.
 */
package io.github.dalranor.sunnytv.feature.player

import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.media3.common.Effect
import androidx.media3.common.util.Size
import androidx.media3.effect.GlMatrixTransformation
import androidx.media3.effect.Presentation

import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController
import io.github.dalranor.sunnytv.feature.ambilight.SevenZoneColors
import io.github.dalranor.sunnytv.feature.ambilight.VideoCrop
import io.github.dalranor.sunnytv.feature.ambilight.VideoReadbackPacing

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Video effects that tap small 64x36 frames for the ambient lights and black-bar
 * detection, and frame the picture before Presentation scales it to the display.
 */
internal class TvVideoFrames(
    private val lights: AmbilightController,
    private val changed: (PictureArea) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val thread = HandlerThread("sunnytv-frame-analysis").apply { start() }
    private val worker = Handler(thread.looper)
    private val owner = Any()
    /**
     * Claimed in acquire and cleared after analysis, a failure or a cancel, so at most one frame
     * is read back and analysed at a time.
     */
    private val busy = AtomicBoolean()
    // Framing mode; 0 shows the whole picture without black-bar cropping.
    @Volatile private var mode = 0
    /**
     * Earliest elapsed-realtime moment for the next readback; setting it to zero allows one at
     * once, which is how a mode change forces a fresh sample.
     */
    @Volatile private var nextSampleAt = 0L
    @Volatile private var closed = false
    @Volatile private var samplingFailed = false
    @Volatile private var lastPixels: IntArray? = null
    @Volatile private var pausedFraming = false
    @Volatile private var displayAspect = 16f / 9f
    @Volatile private var sourceAspect = 0f
    /**
     * Bumped on every mode change; analyze compares it with the value captured at sampling time to
     * ignore bar detections from frames taken under an older mode.
     */
    @Volatile private var framingGeneration = 0
    @Volatile private var barsSettled = false
    @Volatile private var lastFrameAt = SystemClock.elapsedRealtime()
    @Volatile var area = PictureArea(); private set
    @Volatile var capturedFrames = 0; private set
    @Volatile var lastCopyMs = 0L; private set
    private var diagnosticAt = 0L
    private var outputAspect = 0f
    private var activeEffects: List<Effect> = emptyList()

    // Lets the lights go idle when no frame has been sent for a second.
    private val idle = object : Runnable {
        override fun run() {
            if (closed) return
            // lastFrameAt only moves when a frame reaches the lights, so this fires after more
            // than a second without light updates, rechecked every 500 ms until close.
            if (SystemClock.elapsedRealtime() - lastFrameAt > 1_000L) lights.idle(owner)
            main.postDelayed(this, 500L)
        }
    }

    /**
     * acquire evaluates left to right, so the compareAndSet at the end claims busy only when every
     * other condition passes; a false result skips the readback without leaving busy set.
     */
    val tap = GpuFrameTap(
        acquire = {
            val config = lights.config.value
            !closed && !samplingFailed && SystemClock.elapsedRealtime() >= nextSampleAt &&
                // Sample while no frame is known yet, while a cropping mode still
                // looks for its black bars, or while the lights are syncing.
                (lastPixels == null || mode != 0 && !barsSettled ||
                    (config.enabled && config.sync && lights.connected.value)) &&
                busy.compareAndSet(false, true)
        },
        sampled = { pixels, width, height, copyMs ->
            lastCopyMs = copyMs; capturedFrames++
            val generation = framingGeneration
            val config = lights.config.value
            // Pace the next readback by the copy cost and the light refresh rate.
            val hz = if (config.enabled && config.sync && lights.connected.value) config.fps else 2
            nextSampleAt = SystemClock.elapsedRealtime() + VideoReadbackPacing.cooldown(copyMs, hz)
            worker.post {
                // generation is the value read when the frame was sampled, and busy is released in
                // finally, so a thrown analysis or a closed instance still frees the next
                // readback.
                try { if (!closed) analyze(pixels, width, height, copyMs, generation) }
                finally { busy.set(false) }
            }
        },
        failed = {
            // Sampling stops for good; the video keeps playing and the lights keep their colour.
            busy.set(false); samplingFailed = true
            if (!closed) {
                lights.note("GPU 取色暂不可用，保持灯色；视频继续播放")
                Log.w(TAG, "GPU small-frame capture unavailable; video texture still forwarded")
            }
        },
        // A discarded frame releases the pending readback.
        cancelled = { busy.set(false) },
    )

    /**
     * The matrix is rebuilt per frame from pictureBounds on a virtual canvas 1000 units tall at
     * the display aspect, so mode and area changes apply without rebuilding the effect list.
     */
    private val framing = object : GlMatrixTransformation {
        override fun configure(inputWidth: Int, inputHeight: Int): Size {
            sourceAspect = inputWidth.toFloat() / inputHeight
            return Size(inputWidth, inputHeight)
        }
        override fun getGlMatrixArray(presentationTimeUs: Long): FloatArray {
            val aspect = displayAspect
            val w = (1_000f * aspect).toInt(); val h = 1_000
            val bounds = pictureBounds(w, h)
            return FloatArray(16).also { m ->
                Matrix.setIdentityM(m, 0)
                // Scales are bounds over canvas size, and offsets become clip space, which spans
                // two units per axis, with the vertical one negated; at 16:9 w is 1777, so bounds
                // 1333 wide scale x by about 0.75 and an x of 100 shifts by about 0.11.
                m[0] = bounds.width / w.toFloat(); m[5] = bounds.height / h.toFloat()
                m[12] = 2f * bounds.x / w
                m[13] = -2f * bounds.y / h
            }
        }
    }

    init { lights.startPlayback(owner); main.post(idle) }

    /**
     * Mode 4 fills the width, mode 3 uses film framing, and mode 0 ignores any detected area by
     * passing a default PictureArea.
     */
    fun pictureBounds(width: Int, height: Int, aspectFallback: Float = 16f / 9f): VideoBounds =
        VideoGeometry.bounds(width, height, if (sourceAspect > 0f) sourceAspect else aspectFallback,
            fillWidth = mode == 4, filmFrame = mode == 3,
            area = if (mode == 0) PictureArea() else area)

    @Synchronized
    fun effects(aspect: Float, newMode: Int, paused: Boolean = false): List<Effect> {
        displayAspect = aspect
        pausedFraming = paused
        if (mode != newMode) {
            mode = newMode; framingGeneration++; barsSettled = false
            // While paused no new frame arrives, so the crop is detected from
            // the last sampled frame.
            nextSampleAt = 0L
            // While paused with a cropping mode and a kept frame, the area is detected at once
            // from that frame and marked settled, since no new sample would arrive.
            if (paused && newMode != 0) lastPixels?.let {
                area = VideoGeometry.picture(it, 64, 36, GPU_BLACK_LEVEL)
                barsSettled = true
            }
        }
        if (outputAspect != aspect) {
            outputAspect = aspect
            // Stretch the framed picture to the display aspect.
            activeEffects = listOf(tap, framing, Presentation.createForAspectRatio(aspect, Presentation.LAYOUT_STRETCH_TO_FIT))
        }
        return activeEffects
    }

    @Synchronized
    private fun analyze(pixels: IntArray, width: Int, height: Int, copyMs: Long, generation: Int) {
        val now = SystemClock.elapsedRealtime()
        lastPixels = pixels
        val requested = framingGeneration
        // Detection runs only while a cropping mode is unsettled, and only on frames sampled under
        // the current generation unless paused, when the kept frame is all there is.
        if (mode != 0 && !barsSettled && (generation == requested || pausedFraming)) {
            if (detectorGeneration != requested) {
                detectorGeneration = requested; repeats = 0; observations = 0; candidate = PictureArea()
            }
            val detected = VideoGeometry.picture(pixels, 64, 36, GPU_BLACK_LEVEL)
            observations++
            if (detected == candidate) repeats++ else { candidate = detected; repeats = 1 }
            // A candidate settles after three identical detections in a row, or at once while
            // paused; detections A, A, B, B, B give repeats 1, 2, 1, 2, 3, so B is applied on the
            // fifth frame.
            val settled = pausedFraming || repeats >= 3
            if (settled && area != candidate) {
                val picked = candidate
                area = picked
                // Runs on the main thread and is dropped if the instance closed or the mode
                // changed again after this analysis read the generation.
                main.post { if (!closed && requested == framingGeneration) changed(picked) }
            }
            // Detection ends once paused, once a non-default area settles, or after twelve
            // observations; a settled default area keeps sampling until that cap.
            if (pausedFraming || settled && area != PictureArea() || observations >= 12) barsSettled = true
        }
        val config = lights.config.value
        // Sample the light zones from the part of the frame that is on screen.
        if (config.enabled && config.sync && lights.connected.value) {
            // Bounds are computed on a virtual screen 1920 wide at the display aspect, 1080 tall
            // at 16:9, using the sampled frame's own aspect.
            val bounds = VideoGeometry.bounds(
                1_920, (1_920 / displayAspect).toInt(), width.toFloat() / height,
                mode == 4, mode == 3, area,
            )
            val fraction = VideoGeometry.visibleFraction(1_920, (1_920 / displayAspect).toInt(), bounds)
            // Indices 0 and 2 are horizontal, 1 and 3 vertical; flooring the start and ceiling the
            // end widens to whole cells, so fractions 0.125 and 0.87 give columns 8 to 56.
            val rect = intArrayOf(
                floor(fraction[0] * 64).toInt(), floor(fraction[1] * 36).toInt(),
                ceil(fraction[2] * 64).toInt(), ceil(fraction[3] * 36).toInt(),
            )
            val full = IntArray(pixels.size)
            VideoCrop.visiblePixels(pixels, full, 64, 36, rect)
            lights.frame(owner, SevenZoneColors.sample(full, 64, 36, config.layout, config.vivid), copyMs)
            lastFrameAt = now
        }
        if (now - diagnosticAt >= 5_000) {
            diagnosticAt = now
            Log.i(TAG, "GPU tap 64x36 copy=${copyMs}ms source=${width}x${height} frames=$capturedFrames area=$area")
        }
    }

    /**
     * closed is set first so queued analyses and main-thread callbacks skip their work; quitSafely
     * still runs worker tasks already due, whose finally blocks clear busy.
     */
    fun close() {
        if (closed) return
        closed = true
        main.removeCallbacks(idle)
        lights.stopPlayback(owner)
        thread.quitSafely()
    }

    companion object {
        private const val TAG = "SunnyVideo"
        private const val GPU_BLACK_LEVEL = 40
    }
    private var detectorGeneration = -1
    private var candidate = PictureArea(); private var observations = 0; private var repeats = 0
}
