package io.github.dalranor.sunnytv.core.playback.disc

/**
 * One entry of the logical volume's partition map table; UdfAddress.partition indexes the table.
 */
internal sealed interface PartitionMap
