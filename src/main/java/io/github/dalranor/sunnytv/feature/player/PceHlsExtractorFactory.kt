/*
 * Wraps the default HLS extractor factory so every audio track its extractors open goes through
 * ConfigOutput, which watches AAC formats whose single initialization entry
 * AacPceConfig.incomplete flags. Such a format is forwarded unchanged and marked pending, and the
 * main bytes of each sample are collected. At sampleMetadata, AacPceConfig.fromFrame gets the
 * frame, and its result is re-emitted as new initialization data and channel count. Results are
 * cached per Key in a map shared by all extractors of this factory, so later chunks with the same
 * track get the completed format at once.
 */
package io.github.dalranor.sunnytv.feature.player

import android.net.Uri
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.text.SubtitleParser
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.util.concurrent.ConcurrentHashMap

/**
 * missingConfig runs when an incomplete format is forwarded without a cached config;
 * completeConfig runs each time a completed config is applied, from the cache or from a frame.
 */
internal class PceHlsExtractorFactory(
    private val missingConfig: () -> Unit,
    private val completeConfig: () -> Unit,
) : HlsExtractorFactory {
    private val delegate = DefaultHlsExtractorFactory()
    /**
     * Shared by every ConfigOutput of this factory and written from extractor threads, hence the
     * concurrent map.
     */
    private val configs = ConcurrentHashMap<Key, AacPceConfig.Config>()

    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: List<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        sniffingExtractorInput: ExtractorInput,
        playerId: PlayerId,
    ): HlsMediaChunkExtractor = Wrapped(
        delegate.createExtractor(
            uri,
            format,
            muxedCaptionFormats,
            timestampAdjuster,
            responseHeaders,
            sniffingExtractorInput,
            playerId,
        ),
    )

    override fun setSubtitleParserFactory(factory: SubtitleParser.Factory): HlsExtractorFactory = apply {
        delegate.setSubtitleParserFactory(factory)
    }

    override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean): HlsExtractorFactory = apply {
        delegate.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
    }

    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(codecs: Int): HlsExtractorFactory = apply {
        delegate.experimentalSetCodecsToParseWithinGopSampleDependencies(codecs)
    }

    override fun getOutputTextFormat(format: Format): Format = delegate.getOutputTextFormat(format)

    /**
     * The config is held as List<Byte> so that data-class equality compares the bytes, which a
     * ByteArray field would not.
     */
    private data class Key(
        val id: Int,
        val language: String?,
        val label: String?,
        val formatId: String?,
        val config: List<Byte>,
    )

    private inner class Wrapped(private val extractor: HlsMediaChunkExtractor) : HlsMediaChunkExtractor {
        override fun init(output: ExtractorOutput) {
            // Only track creation is intercepted; every other ExtractorOutput call goes straight
            // to the real output.
            extractor.init(object : ExtractorOutput by output {
                override fun track(id: Int, type: Int): TrackOutput {
                    val target = output.track(id, type)
                    return if (type == androidx.media3.common.C.TRACK_TYPE_AUDIO) ConfigOutput(id, target) else target
                }
            })
        }

        // The new extractor is wrapped again so recreated extractors keep the audio interception.
        override fun recreate() = Wrapped(extractor.recreate())
        override fun isPackedAudioExtractor() = extractor.isPackedAudioExtractor
        override fun isReusable() = extractor.isReusable
        override fun onTruncatedSegmentParsed() = extractor.onTruncatedSegmentParsed()
        override fun read(input: ExtractorInput): Boolean = extractor.read(input)
    }

    // Holds back AAC formats whose config lacks a program config element until one is read from the first frame.
    private inner class ConfigOutput(private val id: Int, private val output: TrackOutput) : TrackOutput {
        private var pending: Format? = null
        private var key: Key? = null
        private val packet = ByteArrayOutputStream()

        override fun format(format: Format) {
            val config = format.initializationData.singleOrNull()
            if (
                format.sampleMimeType != MimeTypes.AUDIO_AAC ||
                format.drmInitData != null ||
                config == null ||
                !AacPceConfig.incomplete(config)
            ) {
                // Clearing both stops capture and caching once a track switches to a format that
                // needs no completion.
                key = null
                pending = null
                output.format(format)
                return
            }
            val nextKey = Key(id, format.language, format.label, format.id, config.toList())
            key = nextKey
            // A cache hit sends the completed format directly, so the incomplete one never reaches
            // the output.
            configs[nextKey]?.let {
                pending = null
                output.format(format.withConfig(it))
                completeConfig()
                return
            }
            pending = format
            output.format(format)
            missingConfig()
        }

        private fun capture(data: ByteArray, offset: Int, length: Int, part: Int) {
            // Only part 0 is kept, and a write that would push the buffer past MAX_PACKET_BYTES is
            // dropped whole.
            if (pending != null && part == 0 && packet.size() + length <= MAX_PACKET_BYTES) {
                packet.write(data, offset, length)
            }
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            capture(data.data, data.position, length, sampleDataPart)
            output.sampleData(data, length, sampleDataPart)
        }

        override fun sampleData(data: ParsableByteArray, length: Int) {
            sampleData(data, length, 0)
        }

        override fun sampleData(
            input: DataReader,
            length: Int,
            allowEndOfInput: Boolean,
            sampleDataPart: Int,
        ): Int {
            // Without a pending format, data streams straight through with no copy.
            if (pending == null) return output.sampleData(input, length, allowEndOfInput, sampleDataPart)
            // Reads at most MAX_PACKET_BYTES per call; the returned count tells the extractor how
            // much was consumed, so it calls again for the rest.
            val buffer = ByteArray(minOf(length, MAX_PACKET_BYTES))
            val read = input.read(buffer, 0, buffer.size)
            if (read < 0) {
                if (allowEndOfInput) return androidx.media3.common.C.RESULT_END_OF_INPUT
                throw EOFException()
            }
            capture(buffer, 0, read, sampleDataPart)
            // The wrapper spans the whole buffer, but only the first read bytes are forwarded.
            output.sampleData(ParsableByteArray(buffer), read, sampleDataPart)
            return read
        }

        override fun sampleData(
            input: DataReader,
            length: Int,
            allowEndOfInput: Boolean,
        ): Int = sampleData(input, length, allowEndOfInput, 0)

        override fun sampleMetadata(
            timeUs: Long,
            flags: Int,
            size: Int,
            offset: Int,
            cryptoData: TrackOutput.CryptoData?,
        ) {
            val format = pending
            // Only unencrypted samples are parsed.
            if (format != null && cryptoData == null) {
                val bytes = packet.toByteArray()
                // The sample ends offset bytes before the newest data, so with 300 buffered bytes,
                // offset 20 and size 280 the frame is bytes 0 to 279; a negative start means too
                // little was captured.
                val start = bytes.size - offset - size
                if (start >= 0 && size > 0) {
                    AacPceConfig.fromFrame(format.initializationData[0], bytes.copyOfRange(start, start + size))
                        ?.let {
                            key?.let { currentKey ->
                                if (configs.size < MAX_STABLE_CONFIGS) configs[currentKey] = it
                            }
                            pending = null
                            output.format(format.withConfig(it))
                            completeConfig()
                        }
                }
            }
            // Reset after each sample so the buffer only ever holds the bytes of the current
            // sample.
            packet.reset()
            output.sampleMetadata(timeUs, flags, size, offset, cryptoData)
        }
    }

    private fun Format.withConfig(config: AacPceConfig.Config) = buildUpon()
        .setInitializationData(listOf(config.bytes))
        .setChannelCount(config.channels)
        .build()

    private companion object {
        // Caps both the per-sample capture buffer and each buffered read.
        const val MAX_PACKET_BYTES = 8192
        const val MAX_STABLE_CONFIGS = 16
    }
}
