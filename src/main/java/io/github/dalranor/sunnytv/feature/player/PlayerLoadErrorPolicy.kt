/*
 * Decides, for each load error, whether the player retries and after what delay; C.TIME_UNSET
 * stops retrying. Disc errors stop at once. Cloud qualities defer to
 * PlaybackRecovery.cloudRetryDelay. Transcoded qualities wait 1 s for pending .ts segments.
 * Otherwise PlaybackRecovery.shouldRetry may grant a 1.5 s retry. The cloud and generic paths
 * increment the activity's autoRetryAttempts, which shouldRetry reads on later errors. Status text
 * is posted to the UI thread.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import io.github.dalranor.sunnytv.core.playback.PlaybackFailure
import io.github.dalranor.sunnytv.core.playback.PlaybackRecovery
import io.github.dalranor.sunnytv.source.transcode.TranscodeSource

/** 播放器加载错误的重试策略。 */
internal class PlayerLoadErrorPolicy(
    private val canRecognizeDisc: Boolean,
    private val activity: PlayerActivity,
    private val isDisc: Boolean,
) : DefaultLoadErrorHandlingPolicy(1) {
    override fun getRetryDelayMsFor(
        loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo,
    ): Long {
        if (canRecognizeDisc && activity.isDetectedDisc(loadErrorInfo.exception)) {
            return C.TIME_UNSET // 中断播放器重试循环
        }
        if (isDisc && activity.discError(loadErrorInfo.exception) != null) {
            return C.TIME_UNSET // 已识别的错误不再重试
        }
        // 沿异常的 cause 链查找 HTTP 响应码
        val exception = generateSequence<Throwable>(loadErrorInfo.exception) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
        // Null when no InvalidResponseCodeException appears anywhere in the cause chain.
        val status = exception?.responseCode
        if (activity.isCloudQuality()) {
            val delay = PlaybackRecovery.cloudRetryDelay(
                retryCount = loadErrorInfo.errorCount,
                errorCode = PlaybackFailure.errorCodeOf(loadErrorInfo.exception),
                httpStatus = status,
                causeNames = PlaybackFailure.causeNames(loadErrorInfo.exception),
            )
            // A null delay from cloudRetryDelay means give up; any other value counts as one
            // automatic retry.
            return if (delay == null) {
                C.TIME_UNSET
            } else {
                activity.autoRetryAttempts++
                delay
            }
        }
        if (activity.quality != "original" && !activity.isCloudQuality()) {
            val isSegment = loadErrorInfo.loadEventInfo.uri.path?.endsWith(".ts") == true
            if (TranscodeSource.retryPendingSegment(status, loadErrorInfo.errorCount, isSegment)) {
                // The status is set on the UI thread, and only while no error message is already
                // shown.
                activity.window.decorView.post {
                    if (activity.error.isBlank()) {
                        activity.status = "服务器正在准备转码分片，请稍候"
                    }
                }
                // Waiting for a segment does not increase autoRetryAttempts.
                return 1_000L
            }
        }
        // An original-quality load that has a server fallback skips this retry and falls through
        // to TIME_UNSET.
        if (activity.quality != "original" || !activity.hasServerFallback()) {
            val shouldRetry = PlaybackRecovery.shouldRetry(
                autoRetryCount = activity.autoRetryAttempts,
                errorCode = PlaybackFailure.errorCodeOf(loadErrorInfo.exception),
                hasRendered = activity.rendered,
                causeNames = PlaybackFailure.causeNames(loadErrorInfo.exception),
            )
            if (shouldRetry) {
                activity.autoRetryAttempts++
                activity.window.decorView.post {
                    if (activity.error.isBlank()) {
                        activity.status = "网络读取暂时中断，正在自动重试一次…"
                    }
                }
                return 1_500L
            }
        }
        return C.TIME_UNSET
    }

}
