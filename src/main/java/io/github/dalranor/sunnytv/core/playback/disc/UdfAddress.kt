package io.github.dalranor.sunnytv.core.playback.disc

/**
 * UDF logical block address (lb_addr): a block inside the partition reached through the volume's
 * partition map at index partition. Used as a key of the directory cache.
 */
internal data class UdfAddress(
    val partition: Int,
    val block: Long,
)
