/*
 * Queues playback session events from UI calls and sends them one at a time to a media source on a
 * background IO scope. start, progress and close store a duration and an event in a shared
 * SessionEvents queue, then post a conflated wake signal. The sending coroutine drains the whole
 * queue on each wake, so bursts of signals collapse into one flush. close posts a last wake and
 * closes the channel; the loop then flushes once more and cancels the scope.
 */
package io.github.dalranor.sunnytv.core.playback

import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.source.MediaSource
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * 会话顺序化反馈：
 * - 上报由 UI 触发，唤醒信号合并，事件逐个顺序发送。
 * - 每次上报有界等待（4 秒超时），失败时回调 onFailure。
 */
class PlaybackReporter(
    private val request: PlaybackRequest,
    private val source: suspend () -> MediaSource,
    private val onFailure: suspend () -> Unit,
) {
    private val events = SessionEvents()
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts at the request's duration; each report sends a copy of the request carrying the
     * latest accepted value.
     */
    private val knownDuration = AtomicLong(request.durationMs)
    private val sending: Job

    init {
        sending = scope.launch {
            try {
                // Cancellation is rethrown so that stopping the scope is not reported as a source
                // failure; any other error calls onFailure and nothing is sent.
                val api = try { source() } catch (e: CancellationException) { throw e } catch (_: Exception) { onFailure(); null }
                if (api == null) return@launch
                for (tick in wake) flush(api)
                // Sends events queued after the last wake was consumed, such as the final stop
                // from close.
                flush(api)
            } finally {
                scope.cancel()
            }
        }
    }

    private suspend fun flush(api: MediaSource) {
        while (true) {
            // Returns only when the queue is empty, so events added while sending go out in the
            // same pass.
            val event = events.poll() ?: return
            try {
                withTimeout(4_000) {
                    api.report(request.copy(durationMs = knownDuration.get()), event.event, event.positionMs, event.paused)
                }
            } catch (_: TimeoutCancellationException) {
                onFailure()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                onFailure()
            }
        }
    }

    fun start(positionMs: Long, paused: Boolean, durationMs: Long = 0L) {
        rememberDuration(durationMs)
        events.begin(positionMs, paused)
        wake.trySend(Unit)
    }

    fun progress(positionMs: Long, paused: Boolean, durationMs: Long = 0L) {
        rememberDuration(durationMs)
        events.progress(positionMs, paused)
        wake.trySend(Unit)
    }

    fun close(positionMs: Long, started: Boolean, durationMs: Long = 0L) {
        rememberDuration(durationMs)
        // A stop is queued only for a session that was started.
        if (started) events.stop(positionMs)
        wake.trySend(Unit)
        // 关闭后不再接收新事件；scope 与队列会在连同最终 stop 一起排空后终止。
        wake.close()
        closed = sending
    }

    private fun rememberDuration(durationMs: Long) {
        // Zero, negative or out-of-range values keep the previous duration; 5_400_000 would
        // replace it.
        if (durationMs in 1 until 922_337_203_685_478L) knownDuration.set(durationMs)
    }

    companion object {
        /** The sending of the reporter closed last; it ends once that reporter's final stop is sent. */
        @Volatile var closed: Job? = null
            private set
    }
}
