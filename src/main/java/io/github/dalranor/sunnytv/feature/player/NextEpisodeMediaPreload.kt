/*
 * Preloads the opening of the next media item on a dedicated background HandlerThread with a
 * Media3 PreloadMediaSource, so that a player can later adopt the already-buffered source. The
 * constructor builds renderer capabilities, a track selector, a shared load control and an OkHttp
 * stack. Its interceptor caps bytes read before hand-off at MAX_BYTES and, once claimed, reports
 * bytes to playback instead. start on the main thread arms the deadline and expiry timers and
 * begins loading. An adopter checks matches, calls claimOwnership, then bindPlayback, configure on
 * its ExoPlayer.Builder and mediaSourceFor; before the claim, timers or load failures may close
 * it, afterwards only close releases it.
 */
package io.github.dalranor.sunnytv.feature.player

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.Util
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRendererCapabilitiesList
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.WrappingMediaSource
import androidx.media3.exoplayer.source.preload.PreloadException
import androidx.media3.exoplayer.source.preload.PreloadMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.mp4.Mp4Extractor

import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.core.playback.DecoderMode
import io.github.dalranor.sunnytv.core.playback.PlatformVideoDecoders
import io.github.dalranor.sunnytv.core.playback.PlaybackBufferPolicy
import io.github.dalranor.sunnytv.core.playback.SafeSubtitleParserFactory
import io.github.dalranor.sunnytv.core.playback.disc.withDiscImageRecognition
import io.github.dalranor.sunnytv.source.PreparedNextMedia
import io.github.dalranor.sunnytv.source.strm.isolatedStrmPreparationBuilder

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import okhttp3.Interceptor
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/** Playback-thread opportunistic loader for the next prepared media item. */
internal class NextEpisodeMediaPreload(
    context: Context,
    http: SafeHttp,
    val candidate: PreparedNextMedia,
    val policy: Policy,
    renderersFactory: RenderersFactory? = null,
    private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
) : AutoCloseable {

    // matches compares the whole data class, so a player reuses the preload only when all four
    // fields equal those it was built with.
    data class Policy(
        val decoderMode: DecoderMode,
        val audioMaximum: Int,
        val ignoreMp4EditLists: Boolean = false,
        val settings: AppSettings,
    )

    // Fields are read one by one from volatile state, so a snapshot is not guaranteed to be
    // mutually consistent.
    data class Snapshot(
        val state: String,
        val bufferedDurationUs: Long,
        val networkBytes: Long,
        val completedSource: Boolean,
        val usedByPlayer: Boolean,
        val closed: Boolean,
        val allocatedBytes: Int,
    )

    private val appContext = context.applicationContext
    private val createdAtMs = nowMs()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val thread = HandlerThread("SunnyTV-next-media", Process.THREAD_PRIORITY_BACKGROUND)
    private val stopped = AtomicBoolean(false)
    // Counts network bytes against MAX_BYTES while unclaimed; it is only increased inside
    // budgetLock.
    internal val bytes = AtomicLong()
    internal val budgetLock = Any()
    // Serializes claimOwnership against close and closeOptional, so a timer cannot release a
    // preload in the same moment it is being claimed.
    private val ownership = Any()
    private val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
    private val bandwidth = DefaultBandwidthMeter.getSingletonInstance(appContext)
    private val capabilities: DefaultRendererCapabilitiesList
    private val trackSelector: DefaultTrackSelector
    // Handed to the adopting player through configure. The durations are a 30 s minimum, a 120 s
    // maximum, 2.5 s to start playback and 5 s after a rebuffer. Memory figures are coerced to at
    // least 1 so zero never reaches PlaybackBufferPolicy, and size thresholds take priority over
    // time.
    private val loadControl = run {
        val memory = ActivityManager.MemoryInfo().also {
            (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getMemoryInfo(it)
        }
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(30_000, 120_000, 2_500, 5_000)
            .setAllocator(allocator)
            .setTargetBufferBytes(
                PlaybackBufferPolicy.targetBytes(
                    Runtime.getRuntime().maxMemory(),
                    memory.totalMem.coerceAtLeast(1),
                    memory.availMem.coerceAtLeast(1),
                    memory.lowMemory,
                ),
            )
            // The preload player's own byte target matches the network budget.
            .setPlayerTargetBufferBytes(PlayerId.PRELOAD.name, MAX_BYTES)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()
    }

    // Moves from created to buffering, then to ready, source-complete, used or claimed, or to a
    // failure reason such as deadline, expired, load-error or memory-limit.
    @Volatile private var state = "created"
    @Volatile private var bufferedUs = 0L
    @Volatile private var sourceEnded = false
    @Volatile private var ready = false
    @Volatile private var used = false
    // Written only under the ownership lock, but read lock-free by the interceptor on every read
    // to choose between budget and playback accounting.
    @Volatile internal var claimed = false
        private set
    // Stays null until bindPlayback; sharedErrors falls back to optionalErrors while it is null.
    @Volatile private var playbackErrorPolicy: LoadErrorHandlingPolicy? = null
    @Volatile internal var playbackBytes: ((Int) -> Unit)? = null
    @Volatile internal var sourceDurationUs = C.TIME_UNSET
    // Fires 8 s after start unless buffering reached the target; fail does nothing once claimed.
    private val deadline = Runnable { if (!ready) fail("deadline") }
    private val expiry = Runnable { closeOptional("expired") }
    private val mediaItem = MediaItem.Builder()
        .setUri(candidate.stableUrl)
        .setMimeType(candidate.mimeHint)
        .setMediaId(candidate.itemKey)
        .build()
    private val handler: Handler
    private val mediaSource: PreloadMediaSource

    init {
        // Only progressive content is accepted, so a DASH, HLS or SmoothStreaming URL throws
        // IllegalArgumentException before the thread starts.
        require(Util.inferContentType(Uri.parse(candidate.stableUrl), candidate.mimeHint) == C.CONTENT_TYPE_OTHER)
        capabilities = DefaultRendererCapabilitiesList.Factory(
            (renderersFactory ?: VideoOutputFactory(
                appContext,
                policy.audioMaximum,
                policy.decoderMode,
                allowFrameDropping = true,
            ).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setMediaCodecSelector(PlatformVideoDecoders(appContext).selector(policy.decoderMode))
                .setEnableDecoderFallback(true)),
        ).createRendererCapabilitiesList()
        trackSelector = DefaultTrackSelector(appContext).also {
            it.init({}, bandwidth)
        }
        thread.start()
        try {
            handler = Handler(thread.looper)
        val callFactory = isolatedStrmPreparationBuilder(http.scopedClient(candidate.scope, true))
            .addNetworkInterceptor(Interceptor { chain ->
                val response = chain.proceed(chain.request())
                // A response without a body is passed through and not counted.
                val body = response.body ?: return@Interceptor response
                response.newBuilder()
                    .body(object : ResponseBody() {
                        private val limited = body.source().let { original ->
                            object : ForwardingSource(original) {
                                // Before hand-off reads count against the preload budget; afterwards they go to playback.
                                override fun read(sink: Buffer, byteCount: Long): Long {
                                    // After the claim, reads are uncapped and each positive count
                                    // is forwarded to playbackBytes if one is bound.
                                    if (claimed) {
                                        return super.read(sink, byteCount).also {
                                            if (it > 0) playbackBytes?.invoke(it.toInt())
                                        }
                                    }
                                    // The lock makes the check and the add atomic across
                                    // concurrent responses. For example, with 16,777,000 of
                                    // 16,777,216 bytes used, an 8,192-byte request reads at most
                                    // 216 bytes, and the next read throws IOException.
                                    synchronized(budgetLock) {
                                        val remaining = MAX_BYTES.toLong() - bytes.get()
                                        if (remaining <= 0L) throw IOException("Next media preparation byte limit")
                                        return super.read(sink, minOf(byteCount, remaining)).also {
                                            if (it > 0L) bytes.addAndGet(it)
                                        }
                                    }
                                }
                            }.buffer()
                        }
                        override fun contentType() = body.contentType()
                        // Reports the server's length even when the budget exception cuts the
                        // stream short.
                        override fun contentLength() = body.contentLength()
                        override fun source(): BufferedSource = limited
                    })
                    .build()
            })
            .build()
        val extractors = DefaultExtractorsFactory().setSubtitleParserFactory(SafeSubtitleParserFactory())
        if (policy.ignoreMp4EditLists) extractors.setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS)
        // Minimum retry count 0, a retry delay of TIME_UNSET and no fallback mean any load error
        // ends the preload at once.
        val optionalErrors = object : DefaultLoadErrorHandlingPolicy(0) {
            override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
                C.TIME_UNSET
            override fun getFallbackSelectionFor(
                fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
                loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo,
            ): LoadErrorHandlingPolicy.FallbackSelection? = null
        }
        // Delegates on each call, so after bindPlayback the same source follows the playback
        // policy without being rebuilt.
        val sharedErrors = object : LoadErrorHandlingPolicy {
            override fun getFallbackSelectionFor(
                fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
                loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo,
            ) = (playbackErrorPolicy ?: optionalErrors).getFallbackSelectionFor(
                fallbackOptions,
                loadErrorInfo,
            )

            override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo) =
                (playbackErrorPolicy ?: optionalErrors).getRetryDelayMsFor(loadErrorInfo)

            override fun getMinimumLoadableRetryCount(dataType: Int) =
                (playbackErrorPolicy ?: optionalErrors).getMinimumLoadableRetryCount(dataType)

            override fun onLoadTaskConcluded(loadTaskId: Long) {
                (playbackErrorPolicy ?: optionalErrors).onLoadTaskConcluded(loadTaskId)
            }
        }
        // The continue-loading check runs every 65,536 bytes, and every track is loaded, not only
        // the selected ones.
        val progressive = ProgressiveMediaSource.Factory(
            OkHttpDataSource.Factory(callFactory).setUserAgent(
                "SunnyTV/0.1.0 (Android TV; Media3)",
            ),
            withDiscImageRecognition(extractors),
        ).setContinueLoadingCheckIntervalBytes(64 * 1_024)
            .setLoadOnlySelectedTracks(false)
            .setLoadErrorHandlingPolicy(sharedErrors)
        // Records the first window's duration when the timeline is non-empty;
        // onLoadedToTheEndOfSource uses it.
        val duration = object : WrappingMediaSource(progressive.createMediaSource(mediaItem)) {
            override fun onChildSourceInfoRefreshed(timeline: Timeline) {
                if (!timeline.isEmpty) sourceDurationUs =
                    timeline.getWindow(0, Timeline.Window()).durationUs
                super.onChildSourceInfoRefreshed(timeline)
            }
        }
        mediaSource = PreloadMediaSource.Factory(progressive, object : PreloadMediaSource.PreloadControl {
            // Returning false at any stage stops further preloading once the preload is stopped.
            override fun onSourcePrepared(mediaSource: PreloadMediaSource): Boolean = !stopped.get()
            override fun onTracksSelected(mediaSource: PreloadMediaSource): Boolean = !stopped.get()
            override fun onContinueLoadingRequested(
                mediaSource: PreloadMediaSource,
                bufferedDurationUs: Long,
            ): Boolean {
                bufferedUs = bufferedDurationUs.coerceAtLeast(0L)
                // TARGET_US is 5,000,000 µs, so 5 s of buffered media marks it ready, and
                // returning false halts loading there.
                if (bufferedUs >= TARGET_US) {
                    ready = true
                    state = "ready"
                    mainHandler.removeCallbacks(deadline)
                    return false
                }
                return !stopped.get()
            }
            override fun onLoadedToTheEndOfSource(mediaSource: PreloadMediaSource) {
                // Credits the rest of the source as buffered. For example, a duration of 3,000,000
                // µs with a 1,000 ms start gives 2,000,000 µs; a start past the end gives 0.
                if (sourceDurationUs != C.TIME_UNSET) {
                    bufferedUs = maxOf(
                        bufferedUs,
                        (sourceDurationUs - candidate.startPositionMs * 1_000)
                            .coerceAtLeast(0),
                    )
                }
                sourceEnded = true
                ready = true
                state = "source-complete"
                mainHandler.removeCallbacks(deadline)
            }
            override fun onUsedByPlayer(mediaSource: PreloadMediaSource) { used = true; state = "used" }
            // Both failure paths go through fail, which does nothing once claimed.
            override fun onPreloadError(error: PreloadException, mediaSource: PreloadMediaSource) = fail("load-error")
            override fun onLoadingUnableToContinue(mediaSource: PreloadMediaSource): Boolean {
                fail("memory-limit")
                return false
            }
        }, trackSelector, bandwidth, capabilities.rendererCapabilities, loadControl, thread.looper)
            .createMediaSource(duration)
        } catch (error: Throwable) {
            // handler and mediaSource may be unset here, so only the parts created before them are
            // released before rethrowing.
            capabilities.release()
            trackSelector.release()
            thread.quitSafely()
            throw error
        }
    }

    fun start() {
        // Throws IllegalStateException off the main thread; the timers are posted on mainHandler.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (stopped.get()) return
        state = "buffering"
        mainHandler.postDelayed(deadline, 8_000L)
        mainHandler.postDelayed(expiry, TTL_MS)
        // The start position is converted from milliseconds to the microseconds preload expects.
        mediaSource.preload(candidate.startPositionMs * 1_000)
    }

    fun snapshot() = Snapshot(
        state,
        bufferedUs,
        bytes.get(),
        sourceEnded,
        used,
        stopped.get(),
        allocator.totalBytesAllocated,
    )

    // The preload must still be open, within TTL of creation, built with an equal policy and match
    // the request.
    fun matches(request: PlaybackRequest, actualPolicy: Policy): Boolean =
        !stopped.get() && fresh() && actualPolicy == policy && candidate.matches(request)

    // The age must lie in [0, TTL_MS). Created at 1,000 and checked at 21,000 gives 20,000, which
    // is stale; a negative age is also stale.
    private fun fresh() = nowMs().let { now -> now - createdAtMs in 0..<TTL_MS }

    // Only the first call on an open preload returns true. It raises the loading thread to audio
    // priority through a posted task and cancels both timers so they cannot close an adopted
    // source.
    fun claimOwnership(): Boolean = synchronized(ownership) {
        if (stopped.get() || claimed) return@synchronized false
        claimed = true
        state = "claimed"
        handler.post { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) }
        mainHandler.removeCallbacks(deadline)
        mainHandler.removeCallbacks(expiry)
        return true
    }

    // Hands error handling and byte reporting over to playback; both fields are volatile so loader
    // threads see the change.
    fun bindPlayback(errors: LoadErrorHandlingPolicy, onBytes: (Int) -> Unit) {
        playbackErrorPolicy = errors
        playbackBytes = onBytes
    }

    // The player shares this load control and bandwidth meter and plays on the preload thread, the
    // looper the source was prepared on.
    fun configure(builder: ExoPlayer.Builder): ExoPlayer.Builder =
        builder.setLoadControl(loadControl).setBandwidthMeter(bandwidth).setPlaybackLooper(thread.looper)

    // Throws IllegalStateException once stopped, and returns null when the item cannot replace the
    // preloaded one.
    fun mediaSourceFor(item: MediaItem): MediaSource? {
        check(!stopped.get())
        if (!mediaSource.canUpdateMediaItem(item)) return null
        mediaSource.updateMediaItem(item)
        return mediaSource
    }

    private fun fail(reason: String) = closeOptional(reason)
    // Does nothing when claimed or already stopped, so only an unclaimed preload records a failure
    // reason and releases.
    private fun closeOptional(reason: String) {
        synchronized(ownership) {
            if (claimed || !stopped.compareAndSet(false, true)) return
            state = reason
        }
        releaseResources()
    }

    // Releases whether claimed or not; the compareAndSet lets only the first stop proceed.
    override fun close() {
        synchronized(ownership) {
            if (!stopped.compareAndSet(false, true)) return
        }
        releaseResources()
    }

    // Clears timers and playback hooks and unregisters from NextEpisodeMediaPreloads before
    // releasing the source. The final release is posted to the preload thread, so it runs after
    // work already queued there, and quitSafely lets pending messages finish.
    private fun releaseResources() {
        mainHandler.removeCallbacks(deadline)
        mainHandler.removeCallbacks(expiry)
        playbackBytes = null
        playbackErrorPolicy = null
        NextEpisodeMediaPreloads.forget(this)
        mediaSource.releasePreloadMediaSource()
        handler.post {
            capabilities.release()
            trackSelector.release()
            thread.quitSafely()
        }
    }

    companion object {
        /**
         * 16 × 1,024 × 1,024 = 16,777,216 bytes of budget, a 5 s buffering target and a 20 s
         * lifetime.
         */
        const val MAX_BYTES = 16 * 1_024 * 1_024
        const val TARGET_US = 5_000_000L
        const val TTL_MS = 20_000L
    }
}
