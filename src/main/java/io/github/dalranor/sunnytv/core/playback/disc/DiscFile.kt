/*
 * Maps a byte range of a file stored as an ordered list of extents onto positions in a disc image,
 * then reads it. slice walks the extents to cut the range into image-relative pieces, and
 * readFully copies each piece from the image or zero-fills it when the piece is a hole.
 */
package io.github.dalranor.sunnytv.core.playback.disc

internal data class DiscFile(
    val size: Long,
    val extents: List<DiscExtent>,
) {
    fun readFully(
        image: DiscImage,
        position: Long,
        target: ByteArray,
        offset: Int,
        length: Int,
    ) {
        // The target must have room for length bytes from offset, checked without adding offset
        // and length.
        require(offset >= 0 && length >= 0 && offset <= target.size - length)
        var targetOffset = offset
        slice(position, length.toLong()).forEach { extent ->
            val extentLength = extent.length.toInt()
            // An offset of -1 marks a hole, which reads as zeros.
            if (extent.offset == -1L) {
                target.fill(0, targetOffset, targetOffset + extentLength)
            } else {
                image.readFully(extent.offset, target, targetOffset, extentLength)
            }
            targetOffset += extentLength
        }
    }

    fun slice(
        position: Long,
        length: Long,
    ): List<DiscExtent> {
        ensure(position >= 0 && length >= 0 && position <= size && length <= size - position, "光盘文件读取越界")
        if (length == 0L) return emptyList()

        var remainingPosition = position
        var remainingLength = length
        val result = ArrayList<DiscExtent>()
        // Example: with extents (1000, 100), (-1, 50), (5000, 200), slice(120, 100) skips the
        // first extent, leaving position 20. It then takes (-1, 30) from the hole and (5000, 70)
        // from the last extent.
        extents.forEach { extent ->
            if (remainingPosition >= extent.length) {
                remainingPosition -= extent.length
                return@forEach
            }
            val available = extent.length - remainingPosition
            val readLength = minOf(remainingLength, available)
            result +=
                DiscExtent(
                    offset =
                        when (extent.offset) {
                            -1L,
                            ->
                                -1L

                            else ->
                                extent.offset + remainingPosition
                        },
                    length = readLength,
                )
            remainingLength -= readLength
            if (remainingLength == 0L) return result
            remainingPosition = 0
        }
        // Reached only when the extents add up to less than the requested end.
        invalid("光盘文件区段不完整")
    }
}
