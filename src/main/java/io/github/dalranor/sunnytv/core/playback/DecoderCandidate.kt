package io.github.dalranor.sunnytv.core.playback

/**
 * A decoder candidate identified by [name], with whether it supports the format
 * and, where known, whether it is software-only or hardware-accelerated.
 */
data class DecoderCandidate(
    val name: String,
    val supportsFormat: Boolean,
    val softwareOnly: Boolean? = null,
    val hardwareAccelerated: Boolean? = null,
)
