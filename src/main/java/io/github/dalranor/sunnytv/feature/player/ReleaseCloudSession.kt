/*
 * Stops a cloud transcode session with a five-second limit, ignoring errors and timeouts, then
 * cancels the receiving scope.
 */
package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.source.transcode.CloudVideoSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeout

/**
 * 释放当前播放器 episode 在云端转码服务上占用的会话名额（best-effort，
 * 吞异常）。最多等 5 秒，超时即放弃；结束后取消所在作用域。
 */
suspend fun CoroutineScope.releaseCloudSession(
    source: CloudVideoSource?,
    session: CloudVideoSource.Session,
) {
    try {
        withTimeout(5_000) { source?.stop(session) }
    } catch (_: Exception) {
    } finally {
        // This is in finally, so the scope is cancelled even after a timeout or error.
        cancel()
    }
}
