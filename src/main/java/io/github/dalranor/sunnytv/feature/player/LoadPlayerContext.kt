package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.PlayerMediaContext

/** 异步加载媒体上下文，失败时返回 null。不抛异常。 */
internal suspend fun loadPlayerContext(
    request: PlaybackRequest,
    activity: PlayerActivity,
): PlayerMediaContext? =
    runCatching { activity.currentSource(request)?.playerContext(request.embyItemId) }.getOrNull()
