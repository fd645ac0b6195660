/*
 * Picks one Blu-ray playlist from a UDF disc image and turns its play items into clips, each with
 * a 45 kHz in/out range, an M2TS file and an optional presentation range read from the matching
 * CLPI file. open scans the playlist folder within count and byte limits, then keeps the longest
 * playlist whose items all name existing streams. clipPresentation reads CLPI bytes through the
 * big-endian ByteBuffer helpers and section. Problems during selection surface as
 * UnsupportedDiscTitleException.
 */
package io.github.dalranor.sunnytv.core.playback.disc

import java.io.IOException
import java.nio.ByteBuffer

internal data class BlurayTitle(
    val clips: List<Clip>,
    val hasProtectionMetadata: Boolean,
) {
    /**
     * Tick spans are summed before conversion, so rounding happens once; two clips of 45_000 ticks
     * give 90_000 ticks, which is 2_000_000 us.
     */
    val durationUs: Long get() = ticksToUs(clips.sumOf { it.outTicks - it.inTicks })

    /**
     * A presentation stays null when the CLPI file is missing, too large or has no non-empty range
     * for the item's clock id.
     */
    data class Clip(
        val file: DiscFile,
        val inTicks: Long,
        val outTicks: Long,
        val presentation: Presentation?,
    ) {
        val durationUs: Long get() = ticksToUs(outTicks - inTicks)
    }

    data class Presentation(
        val startPacket: Long,
        val startTicks: Long,
        val endTicks: Long,
    )

    companion object {
        /** Picks the longest playable playlist of the disc and resolves its clips. */
        @Throws(IOException::class)
        fun open(disc: UdfDisc, image: DiscImage): BlurayTitle {
            // Keys are the five-digit clip ids, and values keep the real file name with its case,
            // so "00001.M2TS" is found under "00001". On duplicate ids the last listed name wins.
            val clipNames = disc.list(STREAM)
                .filter { it.matches(streamName) }
                .associateBy { it.take(5) }
            // Sorting fixes the scan order, so among equal-length playlists the first name stays
            // selected.
            val playlists = disc.list(PLAYLIST)
                .filter { it.matches(playlistName) }
                .sorted()
            if (playlists.size > MAX_PLAYLISTS) {
                throw UnsupportedDiscTitleException(
                    "Blu-ray has too many playlists to select a title",
                )
            }
            // The byte budget counts only playlists that pass the size check; skipped files use
            // none of it.
            var remainingPlaylistBytes = MAX_PLAYLIST_BYTES
            var best: MplsPlaylist? = null
            var ambiguous = false
            for (name in playlists) {
                val file = disc.find("$PLAYLIST/$name")
                    ?.takeIf { it.size in 1..MAX_METADATA_FILE_BYTES }
                    ?: continue
                remainingPlaylistBytes -= file.size
                if (remainingPlaylistBytes < 0) {
                    throw UnsupportedDiscTitleException(
                        "Blu-ray playlist data exceeds the read limit",
                    )
                }
                // A playlist is dropped when parsing returns null, when any item names a clip id
                // without a stream file, or when repeatsSameSection is set.
                val playlist = file.readMetadata(image)
                    .let { MplsPlaylist.parse(it) }
                    ?.takeIf { p -> p.items.all { it.clipId in clipNames } }
                    ?.takeUnless { it.repeatsSameSection }
                    ?: continue
                // A longer playlist replaces the current one and clears the conflict flag. An
                // equal-length one sets the flag only if it is a reordered version of the current
                // one. Shorter playlists are ignored.
                when {
                    best == null -> best = playlist
                    playlist.durationTicks > best.durationTicks -> {
                        best = playlist
                        ambiguous = false
                    }
                    playlist.durationTicks == best.durationTicks ->
                        ambiguous = ambiguous || playlist.isReorderedVersionOf(best)
                }
            }
            val selected = best ?: throw UnsupportedDiscTitleException(
                "Blu-ray has no playable playlist",
            )
            if (ambiguous) {
                throw UnsupportedDiscTitleException(
                    "Blu-ray has conflicting main playlists",
                )
            }

            // Clips that occur in several items reuse the file already looked up for their id.
            val files = linkedMapOf<String, DiscFile>()
            val presentations = linkedMapOf<String, ByteArray?>()
            val clips = selected.items.map { item ->
                val file = files.getOrPut(item.clipId) {
                    // getValue cannot fail here, since the selected playlist passed the clipNames
                    // check. The file must hold at least one whole 192-byte source packet.
                    disc.find("$STREAM/${clipNames.getValue(item.clipId)}")
                        ?.takeIf { it.size >= SOURCE_PACKET_BYTES && it.size % SOURCE_PACKET_BYTES == 0L }
                        ?: throw UnsupportedDiscTitleException("Blu-ray playlist refers to an invalid M2TS clip")
                }
                val metadata = presentations.getOrPut(item.clipId) {
                    disc.find("$CLIPINF/${item.clipId}.clpi")
                        ?.takeIf { it.size in 1..MAX_METADATA_FILE_BYTES }
                        ?.readMetadata(image)
                }
                Clip(file, item.inTicks, item.outTicks, metadata?.let { clipPresentation(it, item.clockId) })
            }
            // Only the presence of these two files is checked, not their content.
            val protectionMetadata = disc.find("AACS/Unit_Key_RO.inf") != null ||
                disc.find("BDSVM/00000.svm") != null
            return BlurayTitle(clips, protectionMetadata)
        }

        /**
         * Callers limit size to MAX_METADATA_FILE_BYTES, so toInt cannot overflow.
         */
        @Throws(IOException::class)
        private fun DiscFile.readMetadata(image: DiscImage): ByteArray =
            ByteArray(size.toInt()).also { readFully(image, 0, it, 0, it.size) }

        // Blu-ray timestamps run at 45 kHz.
        private fun ticksToUs(ticks: Long): Long = ticks * 1_000_000 / 45_000

        private const val PLAYLIST = "BDMV/PLAYLIST"
        private const val CLIPINF = "BDMV/CLIPINF"
        private const val STREAM = "BDMV/STREAM"
        private const val MAX_PLAYLISTS = 512
        private const val MAX_METADATA_FILE_BYTES = 512L * 1024
        private const val MAX_PLAYLIST_BYTES = 16L * 1024 * 1024
        private const val SOURCE_PACKET_BYTES = 192L
        private val playlistName = Regex("[0-9]{5}\\.mpls", RegexOption.IGNORE_CASE)
        private val streamName = Regex("[0-9]{5}\\.m2ts", RegexOption.IGNORE_CASE)
    }
}

/** Reads the presentation range of the given clock id from CLPI bytes, or null if absent or empty. */
internal fun clipPresentation(bytes: ByteArray, clockId: Int): BlurayTitle.Presentation? {
    val clpi = ByteBuffer.wrap(bytes)
    // section leaves base just past its length field, so the next byte is skipped and the
    // following byte gives the number of sequences.
    val base = clpi.section("HDMV", 40, 2) ?: return null
    base.get()
    repeat(base.uint8()) {
        // Each sequence header takes 6 bytes: a 4-byte field, the entry count and the first clip
        // id.
        if (base.remaining() < 6) return null
        base.int
        val count = base.uint8()
        val firstClipId = base.uint8()
        // Each entry takes 14 bytes: 2 skipped, then three uint32 values. Checking with division
        // first keeps the reads below within the slice.
        if (base.remaining() / 14 < count) return null
        repeat(count) {
            base.short
            val startPacket = base.uint32()
            val startTicks = base.uint32()
            val endTicks = base.uint32()
            // Entry indexes are offset by firstClipId; with firstClipId 0 and clockId 1, the
            // second entry matches. The first match returns, even when its range is empty.
            if (firstClipId + it == clockId) {
                val presentation = BlurayTitle.Presentation(startPacket, startTicks, endTicks)
                return presentation.takeIf { endTicks > startTicks }
            }
        }
    }
    return null
}

/** Checks the signature and version header, then returns the section addressed by the first offset field. */
internal fun ByteBuffer.section(signature: String, firstOffset: Int, minBytes: Int): ByteBuffer? {
    if (remaining() < firstOffset || ascii(4) != signature) return null
    val version = ascii(4)
    if (version !in setOf("0100", "0200", "0300")) return null
    val offset = uint32()
    // The offset must point past the header and leave room for its 4-byte length field.
    if (offset >= firstOffset && offset <= limit() - 4) {
        position(offset.toInt())
        val size = uint32()
        // The slice starts after the length field and spans exactly size bytes. This call also
        // moves the receiver's position and limit.
        if (size >= minBytes && size <= remaining()) {
            limit(position() + size.toInt())
            return slice()
        }
    }
    return null
}

/**
 * Advances the position by length and throws if fewer bytes remain.
 */
internal fun ByteBuffer.ascii(length: Int): String =
    ByteArray(length).also { get(it) }.toString(Charsets.US_ASCII)

private fun ByteBuffer.uint8(): Int = get().toInt() and 0xff
private fun ByteBuffer.uint16(): Int = short.toInt() and 0xffff
private fun ByteBuffer.uint32(): Long = int.toLong() and 0xffff_ffffL
