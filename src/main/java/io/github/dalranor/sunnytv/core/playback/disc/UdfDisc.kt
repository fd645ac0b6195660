/*
 * Finds a UDF file system in a disc image and maps slash-separated paths to file contents or
 * directory listings. open tries each anchor block, reads the volume descriptor sequence through
 * readVolume, builds a UdfFiles table and reads the root directory before it returns. find and
 * list both go through resolve, which walks directories from the root using UdfFiles.directory and
 * UdfFiles.entry. The top-level helpers read little-endian integers, check descriptor tags, decode
 * names and report every failure as InvalidDiscImageException through ensure and invalid.
 */
package io.github.dalranor.sunnytv.core.playback.disc

internal class UdfDisc private constructor(
    private val files: UdfFiles,
    private val root: UdfAddress,
) {
    companion object {
        fun open(image: DiscImage): UdfDisc {
            val lastBlock = image.size / BLOCK - 1
            // For a 200-block image, lastBlock is 199, so 256 and -57 are dropped and only block
            // 199 is probed; distinct removes repeats when the candidates coincide.
            val anchors = listOf(256L, lastBlock - 256, lastBlock).distinct()
                .filter { it in 0..lastBlock }
            var lastError: InvalidDiscImageException? = null
            for (anchor in anchors) {
                val b = block(image, anchor)
                // Blocks whose tag id is not 2 are skipped without recording an error, so
                // lastError only comes from real anchor candidates.
                if (b.u16(0) != 2) continue
                try {
                    b.requireTag(2)
                    // Offsets 16 and 24 each hold an extent, a 32-bit length followed by a 32-bit
                    // block location, for the main and reserve descriptor sequences.
                    for (offset in listOf(16, 24)) {
                        val length = b.u32(offset)
                        if (length == 0L) continue
                        try {
                            val volume = readVolume(image, b.u32(offset + 4), length)
                            // 依次以两种方式建立文件表；只有存在元数据分区映射时才尝试第二种。
                            for (metadataPort in listOf(false, true)) {
                                try {
                                    val files = UdfFiles(image, volume, metadataPort)
                                    val root = files.root(volume.fileSet)
                                    // Reading the root here means a table that cannot list its
                                    // root fails inside the try, and the next mode, extent or
                                    // anchor is tried.
                                    files.directory(root)
                                    return UdfDisc(files, root)
                                } catch (e: InvalidDiscImageException) {
                                    lastError = e
                                    // Without a metadata map, the second pass with metadataPort
                                    // set to true is not attempted.
                                    if (volume.maps.none { it is MetadataMap }) break
                                }
                            }
                        } catch (e: InvalidDiscImageException) {
                            lastError = e
                        }
                    }
                } catch (e: InvalidDiscImageException) {
                    lastError = e
                }
            }
            // The error from the last failed attempt is thrown; the fallback message appears only
            // when no candidate ever reached a table build or a tag check that failed.
            throw lastError ?: InvalidDiscImageException("找不到可读取的 UDF 光盘文件系统")
        }
    }

    fun find(path: String): DiscFile? {
        val entry = files.entry(resolve(path) ?: return null)
        // Directories and all other entry types give null.
        return entry.content.takeIf { entry.type == FILE || entry.type == REALTIME_FILE }
    }

    fun list(path: String): List<String> {
        val address = resolve(path) ?: return emptyList()
        if (files.entry(address).type != DIRECTORY) return emptyList()
        return files.directory(address).keys.toList()
    }

    private fun resolve(path: String): UdfAddress? {
        var address: UdfAddress? = root
        // An empty path or "/" yields no parts and resolves to the root.
        for (part in path.trim('/').split('/').filter { it.isNotEmpty() }) {
            // address is never null inside the loop, because a missing child returns from the
            // method.
            val children = files.directory(address!!)
            address = children[part]
                ?: children.entries.firstOrNull { it.key.equals(part, ignoreCase = true) }?.value
                ?: return null
        }
        return address
    }
}

private const val BLOCK = 2048L
private const val DIRECTORY = 4
private const val FILE = 5
private const val MAX_ALLOCATION_DESCRIPTORS = 16384
private const val REALTIME_FILE = 249
private const val UNRECORDED = -1L

// ── 卷描述符 ──

/**
 * 读取 UDF 卷描述符序列（可经卷描述符指针跨多个区段）。
 * 逻辑卷描述符取版本最高的一个，分区取其最大版本。
 */
internal fun readVolume(image: DiscImage, start: Long, length: Long): UdfVolume {
    var extent: Pair<Long, Long>? = start to length
    var descriptors = 0
    var logical: ByteArray? = null
    val partitions = LinkedHashMap<Int, Pair<Long, DiscFile>>()
    while (extent != null) {
        val (first, bytes) = extent
        // Each extent must be whole 2048-byte blocks and at most 256 blocks long.
        ensure(bytes > 0 && bytes % BLOCK == 0L && bytes / BLOCK <= 256, "UDF 卷描述符范围无效")
        var next: Pair<Long, Long>? = null
        for (i in 0 until (bytes / BLOCK).toInt()) {
            // The counter spans all chained extents, so a pointer loop stops after 256
            // descriptors.
            ensure(++descriptors <= 256, "UDF 卷描述符过多")
            val b = block(image, first + i)
            val id = b.u16(0)
            // A zero tag id ends the current extent.
            if (id == 0) break
            b.requireTag(id)
            when (id) {
                // Logical volume descriptor: the field at 16 is its sequence number, and with
                // equal numbers the later block replaces the earlier one.
                6 -> if (logical == null || b.u32(16) >= logical.u32(16)) logical = b
                5 -> {
                    val number = b.u16(22)
                    if (b.u32(16) >= (partitions[number]?.first ?: -1L)) {
                        // Start and length are stored in blocks; start 300 and length 1000 give
                        // byte offset 614400 and size 2048000.
                        val offset = b.u32(188) * BLOCK
                        val size = b.u32(192) * BLOCK
                        ensure(offset <= image.size && size <= image.size - offset, "UDF 分区超出镜像范围")
                        partitions[number] = b.u32(16) to DiscFile(size, listOf(DiscExtent(offset, size)))
                    }
                }
                // A terminating descriptor (8) ends this extent, and a pointer (3) switches to its
                // extent, ignoring the rest of this one.
                8 -> break
                3 -> {
                    val nextLength = b.u32(20)
                    if (nextLength > 0) next = b.u32(24) to nextLength
                    break
                }
            }
        }
        extent = next
    }
    if (logical == null) invalid("")
    // The logical block size at 212 must be exactly 2048.
    ensure(logical.u32(212) == BLOCK && registeredId(logical, 216) == "*OSTA UDF Compliant", "不支持的 UDF 逻辑卷")
    var map = 440
    // The map table starts at 440, with its byte length at 264 and its map count at 268, and it
    // must lie within the CRC-checked descriptor body.
    val mapsEnd = map + logical.u32(264)
    val mapCount = logical.u32(268)
    ensure(
        mapsEnd <= BLOCK && mapCount in 1..32 && mapsEnd <= descriptorEnd(logical),
        "UDF 分区映射表无效",
    )
    val maps = List(mapCount.toInt()) {
        ensure(map + 2 <= mapsEnd, "")
        val length = logical.u8(map + 1)
        ensure(length >= 2 && map + length <= mapsEnd, "UDF 分区映射大小无效")
        when {
            logical.u8(map) == 1 && length == 6 -> PhysicalMap(logical.u16(map + 4))
            logical.u8(map) == 2 &&
                length == 64 &&
                registeredId(logical, map + 4) == "*UDF Metadata Partition" ->
                MetadataMap(
                    logical = logical.u16(map + 38),
                    file = logical.u32(map + 40),
                    mirror = logical.u32(map + 44),
                )
            else -> UnsupportedMap
        }.also { map += length }
    }
    // The map lengths must add up exactly to the declared table length.
    ensure(map.toLong() == mapsEnd, "UDF 分区映射长度无效")
    // The file set's address is taken from the field at 248.
    return UdfVolume(partitions.mapValues { it.value.second }, maps, logical.address(248))
}

/** 直接读取镜像中的一个逻辑扇区 */
internal fun block(disc: DiscImage, sector: Long): ByteArray {
    val offset = sector * BLOCK
    // The check offset >= 0 rejects sectors whose byte offset overflows Long.
    ensure(sector >= 0 && offset >= 0 && offset <= disc.size - BLOCK, "")
    return ByteArray(BLOCK.toInt()).also { disc.readFully(offset, it, 0, it.size) }
}

internal fun ByteArray.u8(at: Int): Int = this[at].toInt() and 0xff

/**
 * Values are little-endian: bytes 0x34 0x12 give 0x1234.
 */
internal fun ByteArray.u16(at: Int): Int = (u8(at + 1) shl 8) or u8(at)

internal fun ByteArray.u32(at: Int): Long = (u16(at + 2).toLong() shl 16) or u16(at).toLong()

internal fun ByteArray.u64(at: Int): Long {
    val value = (u32(at + 4) shl 32) or u32(at)
    // A set top bit makes the value negative, and it is rejected.
    ensure(value >= 0, "UDF 文件大小无效")
    return value
}

internal fun ByteArray.address(at: Int): UdfAddress {
    val length = u32(at)
    // Lengths with either of the top two bits set are rejected; only the block number at +4 and
    // the partition reference at +8 are kept.
    ensure(length in 1L until 1073741824L, "UDF 文件地址无效")
    return UdfAddress(u16(at + 8), u32(at + 4))
}

/**
 * The tag is 16 bytes, followed by the body whose length is stored at 10.
 */
internal fun descriptorEnd(bytes: ByteArray): Int = 16 + bytes.u16(10)

/** 校验描述符标签：类型、版本、标签校验和与描述符 CRC */
internal fun ByteArray.requireTag(type: Int, start: Int = 0, limit: Int = size) {
    val available = limit - start
    ensure(
        available >= 16 && u16(start) == type && u16(start + 2) in 2..3,
        "UDF 描述符类型无效",
    )
    // The checksum is the sum of the 16 tag bytes except byte 4, modulo 256.
    val checksum = (0 until 16).sumOf { if (it == 4) 0 else u8(it + start) }
    ensure((checksum and 0xff) == u8(start + 4), "")
    val length = u16(start + 10)
    ensure(length <= available - 16, "UDF 描述符长度无效")
    var crc = 0
    // The CRC-16 uses polynomial 0x1021 and starts at 0, running over the body bytes after the
    // tag.
    for (i in start + 16 until start + 16 + length) {
        crc = crc xor (u8(i) shl 8)
        repeat(8) {
            crc = ((if ((crc and 0x8000) == 0) 0 else 0x1021) xor (crc shl 1)) and 0xffff
        }
    }
    ensure(crc == u16(start + 8), "")
}

/**
 * The identifier is the 23 bytes after the flags byte, with trailing NULs removed.
 */
private fun registeredId(bytes: ByteArray, at: Int): String =
    String(bytes, at + 1, 23, Charsets.US_ASCII).trimEnd('\u0000')

internal fun ByteArray.name(at: Int, length: Int): String =
    when (u8(at)) {
        8 -> String(this, at + 1, length - 1, Charsets.ISO_8859_1)
        16 -> {
            ensure(length % 2 == 1, "UDF 文件名编码无效")
            String(this, at + 1, length - 1, Charsets.UTF_16BE)
        }
        else -> invalid("不支持的 UDF 文件名编码")
    }

internal fun ensure(condition: Boolean, message: String) {
    if (!condition) invalid(message)
}

internal fun invalid(message: String): Nothing = throw InvalidDiscImageException(message)
