package io.github.dalranor.sunnytv.core.playback.disc

/**
 * Type 1 map: blocks are read straight from the partition descriptor with this partition number.
 * Equality by number lets UdfFiles find the map index of a given physical partition.
 */
internal data class PhysicalMap(val number: Int) : PartitionMap
