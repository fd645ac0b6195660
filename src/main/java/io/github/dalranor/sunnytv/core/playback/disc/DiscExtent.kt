package io.github.dalranor.sunnytv.core.playback.disc

/** Byte range given by offset and length. */
internal data class DiscExtent(
    val offset: Long,
    val length: Long,
)
