/*
 * Runs cloud quality discovery and writes its variants, or an empty list with a notice, back to
 * the activity. This happens only while the passed generation still equals the activity's
 * cloudDiscoveryGeneration, so results from a superseded request are dropped.
 */
package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.core.network.SourceException
import io.github.dalranor.sunnytv.source.transcode.CloudVideoSource

import java.util.concurrent.CancellationException

/** 完成云端清晰度检测并把结果交回属于当前请求的播放实例。 */
internal suspend fun discoverCloudQuality(
    source: CloudVideoSource,
    generation: Int,
    activity: PlayerActivity,
) {
    try {
        val variants = source.discover()
        if (generation == activity.cloudDiscoveryGeneration) {
            activity.cloudVariants = variants
            activity.cloudNotice = "云端已有清晰度，无需 NAS 重新编码"
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown rather than reported as an incompatible response.
        throw error
    } catch (error: Exception) {
        if (generation == activity.cloudDiscoveryGeneration) {
            activity.cloudVariants = emptyList()
            activity.cloudNotice = if (error is SourceException) error.message.orEmpty() else "115 云端响应暂不兼容"
        }
    } finally {
        if (generation == activity.cloudDiscoveryGeneration) {
            activity.cloudLoading = false
        }
    }
}
