package io.github.dalranor.sunnytv.core.playback.disc

import androidx.annotation.OptIn
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.PesReader
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.extractor.ts.TsPayloadReader

/** Transport stream extractor that maps Blu-ray (HDMV) stream types onto Media3 readers. */
@OptIn(UnstableApi::class)
internal object BlurayExtractors : ExtractorsFactory {
    /**
     * Each call builds a new factory and extractor, so no reader state is shared between
     * extractors.
     */
    override fun createExtractors(): Array<Extractor> {
        val payloads = DefaultTsPayloadReaderFactory(64).let { delegate ->
            object : TsPayloadReader.Factory by delegate {
                // Returning null makes the extractor skip that stream type.
                override fun createPayloadReader(
                    streamType: Int,
                    esInfo: TsPayloadReader.EsInfo,
                ): TsPayloadReader? = when (streamType) {
                    // Blu-ray LPCM audio is not read.
                    128 -> null
                    // Blu-ray DTS-HD streams are read through their DTS core.
                    133,
                    134,
                        -> PesReader(BlurayDtsCore(esInfo))

                    // Blu-ray E-AC-3 is handed over as the standard E-AC-3 stream type.
                    132 -> delegate.createPayloadReader(
                        135,
                        esInfo,
                    )

                    else -> delegate.createPayloadReader(streamType, esInfo)
                }
            }
        }
        // The last argument is the number of bytes searched for timestamps when working out
        // duration: 2_097_152 bytes, which is 2 MiB. TimestampAdjuster(0) shifts output timestamps
        // so that the first sample maps to 0.
        return arrayOf(
            TsExtractor(
                TsExtractor.MODE_SINGLE_PMT,
                TimestampAdjuster(0),
                payloads,
                2_097_152,
            ),
        )
    }
}
