/*
 * Sends control(session, true) to the transcode source with a five-second limit, then cancels the
 * receiving scope.
 */
package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.source.transcode.TranscodeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeout

/**
 * 释放当前播放器 episode 在转码服务上占用的会话名额（best-effort，
 * 吞异常）。最多等 5 秒，超时即放弃；结束后取消所在作用域。
 */
suspend fun CoroutineScope.releaseTranscodeSession(
    source: TranscodeSource?,
    session: TranscodeSource.Session,
) {
    try {
        // The Exception catch also absorbs the timeout exception from withTimeout. A null source
        // does nothing.
        withTimeout(5_000) { source?.control(session, true) }
    } catch (_: Exception) {
    } finally {
        cancel()
    }
}
