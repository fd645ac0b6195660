package io.github.dalranor.sunnytv.core.playback.disc

/**
 * Type 2 "*UDF Metadata Partition" map (UDF 2.50+): blocks are 2048-byte offsets into the metadata
 * file, whose entry lies in the physical partition numbered logical, at block file; mirror is the
 * block of the metadata mirror file's entry (0xFFFFFFFF when not recorded).
 */
internal class MetadataMap(
    logical: Int,
    file: Long,
    val mirror: Long,
) : PartitionMap {
    /** Partition number of the physical partition that holds the metadata files. */
    val number: Int = logical

    /** Block of the metadata file's entry within that physical partition. */
    val entry: Long = file
}
