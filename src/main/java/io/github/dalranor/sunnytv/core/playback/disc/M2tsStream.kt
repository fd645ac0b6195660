package io.github.dalranor.sunnytv.core.playback.disc

import java.io.Closeable
import java.io.EOFException
import java.io.IOException

/**
 * Reads an M2TS clip as a plain MPEG transport stream: each 192-byte source packet loses its
 * 4-byte TP_extra_header, so length and position count 188-byte TS packets. The clip's bytes come
 * from HTTP range reads over the image, one range per extent, reused while reading forward.
 */
internal class M2tsStream(
    private val image: HttpDiscImage,
    private val file: DiscFile,
    private val hasProtectionMetadata: Boolean,
) : Closeable {
    val length: Long = file.size / SOURCE_PACKET * TS_PACKET

    /** Position in the TS output, from 0 to length. */
    var position: Long = 0L
        set(value) {
            require(value in 0..length)
            field = value
        }

    private val packet = ByteArray(SOURCE_PACKET.toInt())
    private var packetIndex = -1L
    private var body: HttpDiscImage.RangeBody? = null

    /** Clip offset of the next byte body delivers, and of the byte after its last one. */
    private var bodyPosition = 0L
    private var bodyEnd = 0L

    @Throws(IOException::class)
    fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        require(offset >= 0 && length >= 0 && offset <= buffer.size - length)
        var copied = 0
        while (copied < length && position < this.length) {
            val index = position / TS_PACKET
            if (index != packetIndex) load(index)
            val inPacket = (position % TS_PACKET).toInt()
            val count = minOf(TS_PACKET.toInt() - inPacket, length - copied)
            packet.copyInto(buffer, offset + copied, HEADER + inPacket, HEADER + inPacket + count)
            copied += count
            position += count
        }
        return copied
    }

    private fun load(index: Long) {
        packetIndex = -1L
        var filled = 0
        var at = index * SOURCE_PACKET
        while (filled < packet.size) {
            if (body == null || bodyPosition != at || at >= bodyEnd) openAt(at)
            val source = checkNotNull(body).source
            val wanted = minOf(packet.size - filled.toLong(), bodyEnd - at).toInt()
            val read = source.read(packet, filled, wanted)
            if (read <= 0) throw EOFException("M2TS range ended unexpectedly")
            filled += read
            at += read
            bodyPosition = at
        }
        // AACS leaves the first bytes of each 6144-byte unit clear and marks encrypted units in the
        // copy permission bits; an encrypted TS packet also loses its 0x47 sync byte.
        val copyPermission = (packet[0].toInt() and 0xc0) != 0
        if (packet[HEADER] != SYNC || hasProtectionMetadata && copyPermission) {
            throw DiscPlaybackException(
                if (hasProtectionMetadata) "此蓝光 ISO 已加密（AACS），无法直接播放。" else "蓝光 M2TS 片段数据无效，无法播放。",
            )
        }
        packetIndex = index
    }

    /** Opens a range from clip offset at to the end of the extent holding it. */
    private fun openAt(at: Long) {
        closeBody()
        val extent = file.slice(at, minOf(file.size - at, MAX_RANGE)).first()
        // Holes (offset -1) are unrecorded: an M2TS clip cannot contain one.
        if (extent.offset == -1L) throw DiscPlaybackException("蓝光 M2TS 片段数据无效，无法播放。")
        val opened = image.open(extent.offset, extent.length)
        body = opened
        bodyPosition = at
        // The server may answer with less than asked for; the next read past it opens a new range.
        bodyEnd = at + opened.length
    }

    private fun closeBody() {
        val open = body ?: return
        body = null
        open.close()
    }

    override fun close() {
        packetIndex = -1L
        closeBody()
    }

    private companion object {
        const val SOURCE_PACKET = 192L
        const val TS_PACKET = 188L
        const val HEADER = 4
        const val SYNC: Byte = 0x47
        // Caps the slice built to find the first extent, so a fragmented clip is not listed whole.
        const val MAX_RANGE = 1L shl 30
    }
}
