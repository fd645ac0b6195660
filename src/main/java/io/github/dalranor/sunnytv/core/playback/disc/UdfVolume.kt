/*
 * Parsed volume layout: physical partitions by number, partition maps and the file set address.
 */
package io.github.dalranor.sunnytv.core.playback.disc

internal data class UdfVolume(
    val physical: Map<Int, DiscFile>,
    val maps: List<PartitionMap>,
    val fileSet: UdfAddress,
)
