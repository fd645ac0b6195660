package io.github.dalranor.sunnytv.core.playback.disc

import java.nio.ByteBuffer

/** The PlayItems of a Blu-ray movie playlist (BDMV/PLAYLIST/xxxxx.mpls), times in 45 kHz ticks. */
internal data class MplsPlaylist(val items: List<Item>) {
    /**
     * One PlayItem: the primary clip (xxxxx of STREAM/xxxxx.m2ts), the STC sequence its times refer
     * to (ref_to_STC_id, the clock id looked up in the CLPI), and its IN/OUT times.
     */
    data class Item(
        val clipId: String,
        val clockId: Int,
        val inTicks: Long,
        val outTicks: Long,
    )

    val durationTicks: Long get() = items.sumOf { it.outTicks - it.inTicks }

    /**
     * True when two items play overlapping times of the same clip, as the looping or decoy
     * playlists of some discs do.
     */
    val repeatsSameSection: Boolean
        get() = items.indices.any { i ->
            (i + 1 until items.size).any { j ->
                val a = items[i]
                val b = items[j]
                a.clipId == b.clipId && a.clockId == b.clockId &&
                    a.inTicks < b.outTicks && b.inTicks < a.outTicks
            }
        }

    /** True when other plays the same sections as this one, in another order. */
    fun isReorderedVersionOf(other: MplsPlaylist): Boolean =
        items != other.items && items.sortedWith(order) == other.items.sortedWith(order)

    companion object {
        private val order = compareBy<Item>({ it.clipId }, { it.clockId }, { it.inTicks }, { it.outTicks })

        // clip name 5, codec id 4, flags 2, ref_to_STC_id 1, IN_time 4, OUT_time 4
        private const val MIN_ITEM_BYTES = 20
        private const val MAX_ITEMS = 1024

        /**
         * Reads the PlayList section of MPLS bytes. Returns null when the header, the section or a
         * PlayItem is malformed, when there is no PlayItem, or when an item does not end after it
         * starts.
         */
        fun parse(bytes: ByteArray): MplsPlaylist? {
            // The 40-byte header ends with reserved bytes; its first offset points at the PlayList.
            val playlist = ByteBuffer.wrap(bytes).section("MPLS", 40, 6) ?: return null
            playlist.short
            val count = playlist.uint16()
            // number_of_SubPaths: sub paths (extra audio, subtitles, ...) are not read.
            playlist.short
            if (count == 0 || count > MAX_ITEMS) return null
            val items = List(count) {
                if (playlist.remaining() < 2) return null
                val length = playlist.uint16()
                if (length < MIN_ITEM_BYTES || length > playlist.remaining()) return null
                val next = playlist.position() + length
                val clipId = playlist.ascii(5)
                playlist.ascii(4)
                // 11 reserved bits, is_multi_angle, connection_condition: for multi-angle items the
                // clip named here is the first angle, which is the one played.
                playlist.short
                val clockId = playlist.uint8()
                val inTicks = playlist.uint32()
                val outTicks = playlist.uint32()
                if (outTicks <= inTicks) return null
                // UO mask, still mode, further angles and the STN table are skipped.
                playlist.position(next)
                Item(clipId, clockId, inTicks, outTicks)
            }
            return MplsPlaylist(items)
        }
    }
}

private fun ByteBuffer.uint8(): Int = get().toInt() and 0xff
private fun ByteBuffer.uint16(): Int = short.toInt() and 0xffff
private fun ByteBuffer.uint32(): Long = int.toLong() and 0xffff_ffffL
