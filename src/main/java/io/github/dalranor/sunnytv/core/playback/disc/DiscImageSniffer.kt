/*
 * Recognises a UDF disc image during extractor sniffing without ever extracting it. sniff requires
 * the stream to start at zero and not be known to be too short, then peeks sectors 16 to 31 for a
 * descriptor sequence. On a match it throws DetectedDiscImageException instead of returning true.
 * Any failed check returns false, and init and read always throw.
 */
package io.github.dalranor.sunnytv.core.playback.disc

import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import java.io.EOFException
import kotlin.text.Charsets

/** 仅识别 UDF 光盘镜像：识别成功时抛出 DetectedDiscImageException，本身不读取样本。 */
internal object DiscImageSniffer : Extractor {
    private const val SECTOR_SIZE = 2048
    private const val HEADER_SIZE = 7
    private const val MIN_IMAGE_PREFIX = 18 * SECTOR_SIZE + HEADER_SIZE
    private const val FIRST_DESCRIPTOR = 16
    private const val LAST_DESCRIPTOR = 31

    override fun init(output: ExtractorOutput) {
        throw IllegalStateException("Disc recognition extractor cannot read samples")
    }

    override fun sniff(input: ExtractorInput): Boolean {
        // An unset length is negative and still gets checked, while a known length below 18
        // sectors plus one header is rejected at once.
        if (input.position != 0L || input.length in 0 until MIN_IMAGE_PREFIX) {
            return false
        }
        if (hasUdfSequence(input)) {
            throw DetectedDiscImageException()
        }
        return false
    }

    override fun read(
        input: ExtractorInput,
        seekPosition: PositionHolder,
    ): Int {
        throw IllegalStateException("Disc recognition extractor cannot read samples")
    }

    private fun hasUdfSequence(input: ExtractorInput): Boolean {
        val header = ByteArray(HEADER_SIZE)
        return try {
            // Skip sectors 0 to 15 so the first peek reads the header of sector 16.
            if (!input.advancePeekPosition(SECTOR_SIZE * 16, true)) return false
            var sectionComplete = false
            var terminatorFound = false
            for (sector in FIRST_DESCRIPTOR..LAST_DESCRIPTOR) {
                if (!input.peekFully(header, 0, HEADER_SIZE, true)) return false
                // A header counts only when byte 0 is zero and byte 6 is 1, with bytes 1 to 5 as
                // its identifier.
                if (header[0] == 0.toByte() && header[6] == 1.toByte()) {
                    when (String(header, 1, 5, Charsets.US_ASCII)) {
                        "BEA01" -> {
                            // The first BEA01 opens the sequence, and a second one rejects the
                            // image.
                            if (!sectionComplete) sectionComplete = !sectionComplete
                            else return false
                        }

                        "NSR02", "NSR03" -> if (sectionComplete) terminatorFound = true

                        "TEA01" -> return sectionComplete && terminatorFound
                    }
                }
                // An all-zero header ends the search. Otherwise peek past the rest of the sector
                // so the next header begins the next sector, except after sector 31.
                if (header.any { it != 0.toByte() }) {
                    if (sector < LAST_DESCRIPTOR && !input.advancePeekPosition(SECTOR_SIZE - HEADER_SIZE, true)) return false
                } else {
                    return false
                }
            }
            false
        } catch (_: EOFException) {
            false
        }
    }

    override fun release() {}

    override fun seek(
        position: Long,
        timeUs: Long,
    ) {}

}
