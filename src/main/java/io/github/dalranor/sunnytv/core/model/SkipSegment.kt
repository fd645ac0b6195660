package io.github.dalranor.sunnytv.core.model

/** A part of an item that the player offers to skip, such as an intro or credits. */
data class SkipSegment(
    val type: String,
    val startMs: Long,
    val endMs: Long,
)
