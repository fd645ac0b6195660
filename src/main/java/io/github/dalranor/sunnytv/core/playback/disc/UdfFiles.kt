/*
 * Resolves files and directories inside a UDF volume read from a disc image. The constructor
 * builds a table of partition contents indexed by partition map, replacing each metadata map with
 * the content of its metadata file or mirror, so later lookups only need a map index. root finds
 * the root directory from the file set descriptor. directory parses and caches listings, and entry
 * decodes a file descriptor into its type and a DiscFile whose extents come from allocation. All
 * reads go through partition and block with a fixed 2048-byte block size.
 */
package io.github.dalranor.sunnytv.core.playback.disc

internal class UdfFiles(
    private val image: DiscImage,
    volume: UdfVolume,
    mirrorFirst: Boolean,
) {
    /**
     * Indexed by partition map position; physical maps resolve to their partition, and every other
     * slot starts null and stays null unless the init block fills it.
     */
    private val partitions = volume.maps
        .map { map -> (map as? PhysicalMap)?.let { volume.physical[it.number] } }
        .toMutableList()
    /**
     * Cache of at most eight parsed listings that evicts the oldest inserted; cache hits do not
     * refresh the order.
     */
    private val directories = LinkedHashMap<UdfAddress, Map<String, UdfAddress>>()

    init {
        volume.maps.forEachIndexed { index, map ->
            if (map !is MetadataMap) return@forEachIndexed
            // The metadata file is read through the physical map with the same partition number,
            // so that map must exist and be resolved.
            val physical = volume.maps.indexOf(PhysicalMap(map.number))
            ensure(physical >= 0 && partitions[physical] != null, "UDF 元数据分区缺少对应的物理分区")
            // 文件类型 250 为元数据文件，251 为元数据镜像文件
            val candidates =
                listOf(map.entry to 250, map.mirror to 251).let {
                    // With mirrorFirst, the mirror (251) is tried before the main metadata file.
                    if (mirrorFirst) it.asReversed() else it
                }
            for ((block, expectedType) in candidates) {
                // 0xFFFFFFFF 表示该位置未记录
                if (block == UInt.MAX_VALUE.toLong()) continue
                // A failing candidate is swallowed so the other copy is tried; if both fail the
                // slot stays null and later reads through this map fail in partition.
                try {
                    val claim = entry(UdfAddress(physical, block))
                    ensure(
                        claim.type == expectedType && claim.content.size > 0 && claim.content.size % 2048 == 0L,
                        "UDF 元数据文件无效",
                    )
                    partitions[index] = claim.content
                    break
                } catch (ignored: InvalidDiscImageException) {
                }
            }
        }
    }

    fun root(fileSet: UdfAddress): UdfAddress {
        val fileSetBlock = block(fileSet)
        // 256：文件集描述符
        fileSetBlock.requireTag(256)
        // The root directory's long allocation address sits at byte 400 of the file set
        // descriptor; type 4 marks a directory.
        val root = fileSetBlock.address(400)
        ensure(entry(root).type == 4, "UDF 根目录无效")
        return root
    }

    fun directory(address: UdfAddress): Map<String, UdfAddress> {
        directories[address]?.let { return it }
        val claim = entry(address)
        // Non-directories give an empty listing, and that listing is not cached.
        if (claim.type != 4) return emptyMap()
        ensure(claim.content.size <= 1_048_576L, "UDF 目录超过读取上限")
        val bytes = ByteArray(claim.content.size.toInt())
        claim.content.readFully(image, 0, bytes, 0, bytes.size)
        return buildMap {
            var offset = 0
            while (offset < bytes.size) {
                ensure(bytes.size - offset >= 38, "UDF 目录项截断")
                // Caps the number of names kept, not the number of records scanned, so skipped
                // records don't count.
                ensure(size < 8_192, "UDF 目录项超过读取上限")
                val characteristics = bytes.u8(offset + 18)
                val label = bytes.u8(offset + 19)
                // Name bytes follow the 38-byte fixed part plus the variable area whose length is
                // at byte 36.
                val payload = offset + 38 + bytes.u16(offset + 36)
                // Records are padded to 4 bytes: with offset 0, an empty area and a 9-byte name,
                // payload is 38 and next is (38+9+3) and not 3 = 48.
                val next = (payload + label + 3) and 3.inv()
                ensure(next <= bytes.size, "UDF 目录项长度无效")
                // 257：文件标识描述符
                bytes.requireTag(257, offset, next)
                // 跳过已删除项与父目录项
                if (characteristics and 0x0C == 0 && label > 0) {
                    val name = bytes.name(payload, label)
                    ensure(
                        name.isNotBlank() && name != "." && name != ".." && name.none { it == '/' || it == '\\' || it == '\u0000' },
                        "UDF 路径无效",
                    )
                    // When names repeat the first record wins; the address is a long allocation
                    // address at byte 20.
                    putIfAbsent(name, bytes.address(offset + 20))
                }
                offset = next
            }
        }.also {
            // Evicts the first-inserted listing once eight are held.
            if (directories.size == 8) directories.remove(directories.keys.first())
            directories[address] = it
        }
    }

    fun entry(address: UdfAddress): UdfEntry {
        val block = block(address)
        val tag = block.u16(0)
        // 261：文件项；266：扩展文件项
        ensure(tag == 261 || tag == 266, "不支持的 UDF 文件描述符")
        block.requireTag(tag)
        // The allocation area starts after the two 32-bit lengths at uniqueIdOffset plus the byte
        // count the first gives, and spans the second; for example, a file entry with 0 and 16
        // gives 176 to 192.
        val uniqueIdOffset = if (tag == 261) 168 else 208
        val size = block.u64(56)
        // The low three bits of the flags at byte 34 select short (0), long (1) or embedded (3)
        // allocation.
        val allocationKind = block.u16(34) and 7
        val allocationOffset = uniqueIdOffset + 8 + block.u32(uniqueIdOffset)
        val allocationEnd = block.u32(uniqueIdOffset + 4) + allocationOffset
        ensure(
            allocationEnd <= descriptorEnd(block),
            "UDF 文件分配描述符长度无效",
        )
        // 分配方式 3：文件内容直接内嵌在描述符中
        val content = if (allocationKind == 3) {
            ensure(size <= allocationEnd - allocationOffset, "UDF 内嵌文件长度无效")
            // Embedded content is addressed as bytes inside the descriptor's own block in its
            // partition.
            DiscFile(size, partition(address).slice(address.block * 2048L + allocationOffset, size))
        } else {
            DiscFile(
                size,
                allocation(
                    block = block,
                    start = allocationOffset.toInt(),
                    end = allocationEnd.toInt(),
                    kind = allocationKind,
                    entryPartition = address.partition,
                    size = size,
                ),
            )
        }
        // Byte 27 is the file type that is compared with 4, 250 and 251 elsewhere.
        return UdfEntry(block.u8(27), content)
    }

    private fun allocation(
        block: ByteArray,
        start: Int,
        end: Int,
        kind: Int,
        entryPartition: Int,
        size: Long,
    ): List<DiscExtent> {
        // Short descriptors use the entry's partition; long ones carry their own partition at byte
        // 8.
        val descriptorSize = when (kind) {
            0 -> 8
            1 -> 16
            else -> invalid("不支持的 UDF 分配描述符")
        }
        val allocationHeaders = HashSet<UdfAddress>()
        var current = block
        var offset = start
        var limit = end
        var remaining = size
        var descriptorCount = 0
        return buildList {
            while (remaining > 0 && offset < limit) {
                descriptorCount++
                ensure(limit - offset >= descriptorSize && descriptorCount <= 16_384, "UDF 文件区段无效或过多")
                val lengthAndType = current.u32(offset)
                // The low 30 bits are the byte length and the top two bits are the extent type.
                val length = lengthAndType and 0x3fff_ffffL
                val type = (lengthAndType ushr 30).toInt()
                val location = if (kind == 0) {
                    UdfAddress(entryPartition, current.u32(offset + 4))
                } else {
                    UdfAddress(current.u16(offset + 8), current.u32(offset + 4))
                }
                offset += descriptorSize
                when (type) {
                    // 类型 3：后续区段在下一个分配区段描述符中
                    3 -> {
                        // A continuation must be the last descriptor in its area; the set of
                        // visited blocks, capped at 128, stops loops.
                        ensure(
                            length >= 24 && offset == limit &&
                                allocationHeaders.size < 128 &&
                                allocationHeaders.add(location),
                            "UDF 文件区段链无效",
                        )
                        current = block(location)
                        // 258：分配区段描述符
                        current.requireTag(258)
                        offset = 24
                        val next = 24 + current.u32(20)
                        val end = descriptorEnd(current)
                        // The next area must fit within both the continuation length and the
                        // block.
                        ensure(
                            next <= length && next <= 2048L &&
                                (end == 24 || end.toLong() == next),
                            "UDF 文件区段链截断",
                        )
                        limit = next.toInt()
                    }
                    else -> if (length > 0) {
                        // Extents are trimmed to the file size: a size of 5000 over two 4096-byte
                        // extents keeps 4096 and then 904, and the loop stops at zero.
                        val useful = minOf(remaining, length)
                        // 偏移 -1 表示未记录的区段
                        val produced = if (type == 0) {
                            partition(location).slice(location.block * 2048L, useful)
                        } else {
                            listOf(DiscExtent(-1L, useful))
                        }
                        ensure(this.size + produced.size <= 16_384, "UDF 文件区段过多")
                        // 与上一区段相连时合并
                        for (extent in produced) {
                            val last = lastOrNull()
                            // Adjacent unrecorded extents merge, as do recorded ones whose end
                            // meets the next offset.
                            if (last != null && (last.offset == -1L && extent.offset == -1L ||
                                    last.offset != -1L && last.offset + last.length == extent.offset)
                            ) {
                                this[lastIndex] = last.copy(length = last.length + extent.length)
                            } else {
                                add(extent)
                            }
                        }
                        remaining -= useful
                    }
                }
            }
            // Running out of descriptors before the size is covered is an error.
            ensure(remaining == 0L, "UDF 文件区段不完整")
        }
    }

    /**
     * Null for non-physical maps without a loaded metadata file and for out-of-range indices.
     */
    private fun partition(address: UdfAddress): DiscFile =
        partitions.getOrNull(address.partition) ?: invalid("不支持的 UDF 分区")

    /**
     * Reads the one 2048-byte block at address.block within its partition.
     */
    private fun block(address: UdfAddress): ByteArray =
        ByteArray(2048).also { partition(address).readFully(image, address.block * 2048L, it, 0, it.size) }
}
