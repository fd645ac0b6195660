package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.source.MediaSource

/** 通过当前播放源预备下一集的 STRM。 */
internal suspend fun prepareNextEntry(api: MediaSource, next: MediaEntry): Boolean =
    api.prepareNextStrm(next)
