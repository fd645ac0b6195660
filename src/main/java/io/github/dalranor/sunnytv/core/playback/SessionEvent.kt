package io.github.dalranor.sunnytv.core.playback

/** 待上报的会话事件载荷。 */
data class SessionEvent(
    val event: String,
    val positionMs: Long,
    val paused: Boolean,
)
