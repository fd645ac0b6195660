/*
 * Random-access byte source of known size that disc files read from.
 */
package io.github.dalranor.sunnytv.core.playback.disc

internal interface DiscImage {
    val size: Long

    fun readFully(
        position: Long,
        target: ByteArray,
        offset: Int,
        length: Int,
    )
}
