/*
 * Passes only the DTS core frames of a Blu-ray DTS-HD stream to Media3's DtsReader and skips
 * extension substream frames. consume scans byte by byte for a sync word, gathers a 10-byte header
 * and derives the frame length from it. It then forwards or skips the rest of the frame. PES
 * timestamps from packetStarted are held and handed to the delegate with the next core frame, and
 * core frames are dropped until a timestamp has arrived after the last seek.
 */
package io.github.dalranor.sunnytv.core.playback.disc

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.ParsableBitArray
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.DtsUtil
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ts.DtsReader
import androidx.media3.extractor.ts.ElementaryStreamReader
import androidx.media3.extractor.ts.TsPayloadReader

@OptIn(UnstableApi::class)
internal class BlurayDtsCore(info: TsPayloadReader.EsInfo) : ElementaryStreamReader {
    private val delegate = DtsReader(info.language, info.roleFlags, 18, "video/mp2t")
    private val header = ParsableByteArray(ByteArray(10))
    private val headerBits = ParsableBitArray(header.data)
    /**
     * Bytes of the current frame still to forward or skip after its header.
     */
    private var frameLeft = 0
    /**
     * Number of header bytes gathered so far; 0 means the code is still hunting for a sync word.
     */
    private var prefix = 0
    private var sync = 0
    private var core = false
    private var hasClock = false
    private var time = C.TIME_UNSET
    private var flags = 0

    override fun createTracks(output: ExtractorOutput, trackIdGenerator: TsPayloadReader.TrackIdGenerator) {
        delegate.createTracks(output, trackIdGenerator)
    }

    override fun packetStarted(pesTimeUs: Long, flags: Int) {
        if (pesTimeUs != C.TIME_UNSET) {
            this.time = pesTimeUs
            this.flags = flags
        }
    }

    override fun seek() {
        prefix = 0
        frameLeft = 0
        sync = 0
        time = C.TIME_UNSET
        hasClock = false
        delegate.seek()
    }

    override fun consume(data: ParsableByteArray) {
        while (data.bytesLeft() > 0) {
            if (frameLeft > 0) {
                val count = minOf(data.bytesLeft(), frameLeft)
                if (core) {
                    val limit = data.limit()
                    // The temporary limit stops the delegate from reading past the current frame
                    // into the next frame's header.
                    data.setLimit(data.position + count)
                    try {
                        delegate.consume(data)
                    } finally {
                        data.setLimit(limit)
                    }
                } else {
                    data.skipBytes(count)
                }
                frameLeft -= count
                continue
            }
            if (prefix == 0) {
                // The last four bytes slide through sync, so a sync word is found at any byte
                // offset.
                sync = (sync shl 8) or data.readUnsignedByte()
                val frameType = DtsUtil.getFrameType(sync)
                // 0x64582025 is the DTS-HD extension substream sync word.
                if (frameType != DtsUtil.FRAME_TYPE_CORE && sync != 0x64582025) continue
                // Only core frames are passed to the delegate; extension substreams are skipped.
                core = frameType == DtsUtil.FRAME_TYPE_CORE
                // The sync word is written big-endian into the first four header bytes, because
                // the size parsers and the delegate read it as part of the header.
                for (i in 0 until 4) header.data[i] = (sync ushr (3 - i) * Byte.SIZE_BITS).toByte()
                prefix = 4
                sync = 0
            }
            val count = minOf(header.data.size - prefix, data.bytesLeft())
            data.readBytes(header.data, prefix, count)
            prefix += count
            if (prefix < header.data.size) continue
            val frameBytes = if (core) DtsUtil.getDtsFrameSize(header.data) else extensionFrameBytes()
            prefix = 0
            // A size smaller than the header is treated as a false sync and scanning resumes,
            // without rescanning the bytes already taken into the header.
            if (frameBytes < header.data.size) continue
            frameLeft = frameBytes - header.data.size
            // time is cleared once used, so later core frames of the same PES packet go to the
            // delegate without a new packetStarted.
            if (core && time != C.TIME_UNSET) {
                delegate.packetStarted(time, flags)
                time = C.TIME_UNSET
                header.position = 0
                delegate.consume(header)
            } else if (core) {
                if (hasClock) {
                    header.position = 0
                    delegate.consume(header)
                } else {
                    // No PES timestamp has arrived since the last seek; skip this core frame.
                    core = false
                    continue
                }
            }
            // hasClock stays true until seek, so later core frames without a fresh timestamp are
            // still forwarded.
            if (core) hasClock = true
        }
    }

    private fun extensionFrameBytes(): Int {
        // The header-size flag selects 12/20-bit or 8/16-bit header-size and frame-size fields.
        headerBits.position = 5 * Byte.SIZE_BITS + 2
        val large = headerBits.readBit()
        headerBits.skipBits(if (large) 12 else 8)
        return headerBits.readBits(if (large) 20 else 16) + 1
    }

    override fun packetFinished(isEndOfInput: Boolean) = delegate.packetFinished(isEndOfInput)
}
