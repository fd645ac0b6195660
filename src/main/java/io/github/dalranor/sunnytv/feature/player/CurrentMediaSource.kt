package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.source.MediaSource

/** 返回当前播放请求绑定的 MediaSource，可能为 null。 */
internal fun PlayerActivity.currentMediaSource(current: PlaybackRequest): MediaSource? =
    currentSource(current)
