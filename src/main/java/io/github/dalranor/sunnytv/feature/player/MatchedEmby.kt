package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.source.emby.EmbySource

/** 当前线路支持字幕搜索时返回对应的 Emby 源，否则 null。 */
internal suspend fun PlayerActivity.matchedEmby(): EmbySource? = runCatching {
    (currentSource()?.takeIf { it.config.supportsSubtitleSearch })?.let { app.emby(it.config) }
}.getOrNull()
