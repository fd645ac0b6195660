package io.github.dalranor.sunnytv.feature.ambilight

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
import android.view.View
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Samples the edge colors of the video surface.
 * Readback runs on a worker thread; the next capture is scheduled only after
 * the previous one has completed.
 */
class VideoEdgeSampler(
    private val lights: AmbilightController,
    private val surface: () -> Pair<SurfaceView, View>?,
    private val playing: () -> Boolean,
    private val visibleFraction: () -> FloatArray? = { null },
    private val readPixels: (Surface, Rect?, Bitmap, Handler, (Int) -> Unit) -> Unit = ::copyVideoPixels,
) {
    // Main-thread handler: the tick, the finish step of each readback and the config collector all
    // run here, so inFlight, nextCaptureAt, failures, diagnosticAt and syncActive are only changed
    // on the main thread.
    private val main = Handler(Looper.getMainLooper())
    // The readback callback is delivered on this thread; it is quit in dispose, which runs only
    // once no readback is pending.
    private val thread = HandlerThread("sunnytv-edge-colors").apply { start() }
    private val worker = Handler(thread.looper)
    // Identity token passed to startPlayback, frame, idle and stopPlayback so the controller can
    // tell this sampler's calls apart.
    private val owner = Any()
    // Main.immediate keeps config handling on the main thread alongside the tick; the scope is
    // cancelled in stop.
    private val configScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Both grids are 16:9; quality.fine chooses which one a capture uses.
    private val coarse = Sample(32, 18) // lightweight grid
    private val detailed = Sample(160, 90)
    private val quality = VideoReadbackQuality()

    // Volatile because the readback callback reads it on the worker thread.
    @Volatile private var closed = false
    // True from the readPixels call until its finish step runs; while set, ticks skip capturing
    // and the finally block does not reschedule, because finish does.
    private var inFlight = false
    private var syncActive = false

    // Bumped each time sync turns on; each readback captures the value and drops its results if it
    // has changed since.
    @Volatile private var generation = 0L
    private var nextCaptureAt = 0L
    private var failures = 0
    // Set at construction, so a pause right after start waits the same 700 ms before going idle.
    private var lastPlayingAt = SystemClock.elapsedRealtime()
    private var diagnosticAt = 0L

    private val tick = object : Runnable {
        override fun run() {
            if (closed) {
                return
            }
            val config = lights.config.value
            try {
                    // Returning here still passes through the finally block, which reschedules at
                    // the 500 ms disabled poll.
                    if (!config.enabled || !config.sync || !lights.connected.value) {
                        return
                    }
                    if (!playing()) {
                        // For example, playback last seen at 10 000 ms and a tick at 10 800 ms
                        // gives 800 > 700, so the lights go idle.
                        if (SystemClock.elapsedRealtime() - lastPlayingAt > 700) lights.idle(owner)
                        // While paused, delay the next capture by at least 250 ms.
                        nextCaptureAt = maxOf(nextCaptureAt, SystemClock.elapsedRealtime() + 250)
                        return
                    }
                    lastPlayingAt = SystemClock.elapsedRealtime()
                    // While suspended no capture is made; scheduleTick then polls once per second.
                    if (quality.suspended) return
                    if (inFlight || SystemClock.elapsedRealtime() < nextCaptureAt) {
                        return
                    }
                    val (source, projection) = surface() ?: return
                    if (!source.holder.surface.isValid || source.width <= 0 || source.height <= 0) {
                        return
                    }

                    // Use only the region where the projected view overlaps the video surface.
                    val sourceInWindow = IntArray(2).also(source::getLocationInWindow)
                    val projectionInWindow = IntArray(2).also(projection::getLocationInWindow)
                    val video = Rect(0, 0, source.width, source.height)
                    // Moves the projection bounds into source coordinates and clips them: source
                    // at (0,0) sized 1920x1080 and projection at (100,50) sized 800x450 give video
                    // = (100,50,900,500); no overlap skips the frame.
                    if (!video.intersect(
                            projectionInWindow[0] - sourceInWindow[0],
                            projectionInWindow[1] - sourceInWindow[1],
                            projectionInWindow[0] - sourceInWindow[0] + projection.width,
                            projectionInWindow[1] - sourceInWindow[1] + projection.height,
                        )
                    ) {
                        return
                    }

                    // Read once so the finish step can tell whether quality dropped from detailed
                    // to coarse during this readback.
                    val fine = quality.fine
                    val sample = if (fine) detailed else coarse
                    val width = sample.width
                    val height = sample.height
                    val pixels = sample.bitmap
                    val grid = sample.pixels
                    val sampled = sample.visiblePixels

                    val operationGeneration = generation
                    // A fractional rectangle from visibleFraction is scaled directly to the sample grid;
                    // otherwise the overlap is mapped through the view size.
                    val fraction = visibleFraction()
                    // Floor on the start edges and ceil on the end edges round outward: 0.1 × 32 =
                    // 3.2 becomes 3, and 0.9 × 32 = 28.8 becomes 29.
                    val source2Buffer = if (fraction != null) {
                        intArrayOf(
                            floor(fraction[0] * width).toInt(),
                            floor(fraction[1] * height).toInt(),
                            ceil(fraction[2] * width).toInt(),
                            ceil(fraction[3] * height).toInt(),
                        )
                    } else {
                        // Maps the overlap from view pixels into the coordinates of the width ×
                        // height sample grid.
                        VideoCrop.bufferRect(source.width, source.height, video.left, video.top, video.right, video.bottom, width, height)
                    }
                    val captureSurface = source.holder.surface
                    val started = SystemClock.elapsedRealtime()
                    // Set before readPixels so the finally block sees a pending readback and
                    // leaves scheduling to finish.
                    inFlight = true
                    // The whole surface is copied (null rect) into the small bitmap; cropping
                    // happens afterwards on the pixel array.
                    readPixels(captureSurface, null, pixels, worker) { status ->
                        val elapsed = SystemClock.elapsedRealtime() - started
                        // A status of -1 never counts as a blocking readback, however long it
                        // took.
                        val wasBlocked = status != -1 &&
                            VideoReadbackPacing.blocksPlayback(elapsed)
                        // Results are dropped after stop, when the copy took 2 s or more, or when
                        // sync was restarted meanwhile.
                        if (!closed && elapsed < 2_000 && operationGeneration == generation) {
                            if (status == PixelCopy.SUCCESS) {
                                // Runs on the worker thread; the bitmap is not recycled here
                                // because stop defers dispose while inFlight is true.
                                pixels.getPixels(grid, 0, width, 0, 0, width, height)
                                VideoCrop.visiblePixels(grid, sampled, width, height, source2Buffer)
                                val edges = EdgeColors.sample(sampled, width, height, config.vivid)
                                val uploaded = SystemClock.elapsedRealtime()
                                // diagnosticAt starts at 0, so the first successful frame always
                                // logs.
                                if (uploaded - diagnosticAt >= 5_000) {
                                    // Periodic diagnostics: grid size, copy time, region and edge colors.
                                    Log.i(
                                        "SunnyAmbilight",
                                        "grid=${width}x$height full-buffer copy=${uploaded - started}ms " +
                                            "region=${source2Buffer.joinToString()} " +
                                            "edges=${edges.joinToString { "%06x".format(it) }}",
                                    )
                                    diagnosticAt = uploaded
                                }
                                lights.frame(owner, edges, uploaded - started)
                                // A success ends a failure streak, so a later streak can raise the
                                // notice again.
                                failures = 0
                            } else if (status != -1) {
                                // Status -1 is not counted toward the failure notice.
                                failures++
                                if (failures == 5) {
                                    // Raised once per streak, when the count reaches exactly 5.
                                    lights.note("视频层暂时无法取色（$status），保持当前颜色并等待画面恢复")
                                }
                            }
                        }
                        val finish = {
                            inFlight = false
                            if (closed) {
                                // Completes a stop that arrived while this readback was pending.
                                dispose()
                            } else {
                                // Only successful or playback-blocking copies for the current
                                // generation update the timing quality.
                                if ((status == PixelCopy.SUCCESS || wasBlocked) && operationGeneration == generation) {
                                    quality.complete(elapsed, SystemClock.elapsedRealtime())
                                }
                                // Checked after every readback in priority order: suspended, then
                                // low frequency, then the switch to the coarse grid.
                                if (quality.suspended) {
                                    // Readback stays suspended until screen sync is switched off and on again.
                                    lights.note("当前视频取色过慢（${elapsed}ms），已暂停画面同步以优先播放；重新开关画面同步可重试")
                                    Log.w("SunnyAmbilight", "readback suspended for this playback: copy=${elapsed}ms")
                                } else if (quality.lowFrequency) {
                                    lights.note("当前视频取色较慢（${elapsed}ms），使用低频四边同步，优先保证播放")
                                    Log.i("SunnyAmbilight", "sparse four-edge sync: copy=${elapsed}ms cooldown=${quality.cooldown(elapsed, config.fps)}ms")
                                } else if (fine && !quality.fine && operationGeneration == generation) {
                                    lights.note("当前视频取色较慢（${elapsed}ms），已切换轻量取色以优先播放")
                                    Log.i("SunnyAmbilight", "using coarse color grid: detailed copy=${elapsed}ms")
                                }
                                if (operationGeneration == generation) {
                                    // Stale readbacks leave nextCaptureAt as reset by the config
                                    // collector.
                                    nextCaptureAt = SystemClock.elapsedRealtime() + quality.cooldown(elapsed, config.fps)
                                }
                                scheduleTick()
                            }
                        }
                        // Finish on the main thread so the readback callback returns quickly.
                        main.post(finish)
                    }
                }
            finally {
                // Covers every early return in the tick; skipped after a readback starts, since
                // finish reschedules.
                if (!closed && !inFlight) {
                    scheduleTick()
                }
            }
        }
    }

    private fun scheduleTick() {
        if (closed) return
        val config = lights.config.value
        val now = SystemClock.elapsedRealtime()
        val poll = if (config.enabled && config.sync && lights.connected.value) {
            if (quality.suspended) {
                1_000L
            } else if (nextCaptureAt > now) {
                (nextCaptureAt - now).coerceAtMost(1_000L)
            } else {
                // At 30 fps this polls every 33 ms.
                1_000L / config.fps
            }
        } else {
            500L
        }
        main.postDelayed(tick, poll)
    }

    fun start() {
        lights.startPlayback(owner)
        // On each off-to-on sync transition the quality is reset and the generation bumped,
        // discarding pending results; the first active emission counts too because syncActive
        // starts false.
        configScope.launch {
            lights.config.collect { config ->
                val active = config.enabled && config.sync
                if (active && !syncActive) {
                    quality.reset()
                    generation++
                    nextCaptureAt = 0L
                }
                syncActive = active
            }
        }
        main.post(tick)
    }

    fun stop() {
        if (closed) {
            return
        }
        // Set first so pending callbacks and any tick already queued stop their work.
        closed = true
        configScope.cancel()
        main.removeCallbacks(tick)
        lights.stopPlayback(owner)
        // Otherwise the finish step of the pending readback calls dispose.
        if (!inFlight) {
            dispose()
        }
    }

    private fun dispose() {
        listOf(coarse, detailed).forEach { if (!it.bitmap.isRecycled) it.bitmap.recycle() }
        // quitSafely lets messages already due on the worker finish before the thread exits.
        thread.quitSafely()
    }

    // Buffers allocated once and reused: the bitmap receives the readback, pixels holds its raw
    // copy and visiblePixels the cropped result.
    private class Sample(val width: Int, val height: Int) {
        val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(width * height)
        val visiblePixels = IntArray(width * height)
    }
}
