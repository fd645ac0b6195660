/*
 * Records format badges for the version being played once any earlier recording job finishes, so
 * successive writes never overlap. Source config loading runs off the main thread, and a missing
 * config ends the call quietly.
 */
package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.core.model.MediaFormatBadge
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * 起播后记录所播版本的媒体信息格式（best-effort），失败不影响播放。
 *
 * 先 join 上一次未完成的记录 [previous]，再读配置并写入；取不到配置则放弃。
 * 取消照常向上抛，其它异常吞掉。
 */
internal suspend fun PlayerActivity.recordPlayedFormats(
    previous: Job?,
    playback: PlaybackRequest,
    badges: List<MediaFormatBadge>,
    generation: Long,
    largestVersionId: String?,
    firstEpisodeOf: List<String>,
) {
    previous?.join()
    try {
        // A null config from loadSource returns before anything is written.
        val config = withContext(Dispatchers.IO) { app.loadSource(playback) } ?: return
        app.mediaFormats.record(
            config,
            playback.embyItemId,
            playback.mediaSourceId.takeIf { it.isNotBlank() },
            badges,
            generation,
            largestVersionId,
            firstEpisodeOf,
        )
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller still propagates and is not eaten by the
        // catch-all below.
        throw e
    } catch (_: Exception) {
    }
}
