package io.github.dalranor.sunnytv.core.playback

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.util.concurrent.ConcurrentHashMap

/**
 * Platform boundary for video decoder selection.
 *
 * It asks MediaCodec for real sorted decoders, replaces only the video rows with the user's
 * preference, and reports format/DRM support per [MediaCodecInfo]. The user's mode is recorded
 * separately from the execution mode: software-flagged rows are software, hardware-accelerated
 * rows are hardware, and anything else is reported as unknown.
 */
@OptIn(UnstableApi::class)
class PlatformVideoDecoders(
    private val query: MediaCodecSelector,
    private val formatSupport: (MediaCodecInfo, Format) -> Boolean,
) {
    constructor(context: Context) : this(
        query = MediaCodecSelector.DEFAULT,
        formatSupport = { codec, format -> codec.isFormatSupported(context.applicationContext, format) },
    )

    // Remember every video decoder returned through ordinary selection, keyed by name, so the
    // decoder actually in use can be mapped back to its mode later.
    private val knownVideoCodecs = ConcurrentHashMap<String, MediaCodecInfo>()
    private val recordingQuery = MediaCodecSelector { mime, secure, tunneling ->
        query.getDecoderInfos(mime, secure, tunneling).also { infos ->
            infos.filter { MimeTypes.isVideo(it.mimeType) }
                .forEach { knownVideoCodecs[it.name] = it }
        }
    }

    /** Declaration-level selector for software/hardware only. */
    fun selector(mode: DecoderMode) = MediaCodecSelector { mime, secure, tunneling ->
        val sorted = recordingQuery.getDecoderInfos(mime, secure, tunneling)
        // Non-video MIME types pass through unchanged.
        if (!MimeTypes.isVideo(mime)) return@MediaCodecSelector sorted
        // Secure or tunneling requests keep only rows that advertise that capability.
        val matching = sorted.filter { (!secure || it.secure) && (!tunneling || it.tunneling) }

        // The format is not known here, so every row counts as supported. The policy only picks
        // names, and filtering `matching` by those names keeps the platform order.
        val selectedCandidates = VideoDecoderPolicy.candidates(
            mode = mode,
            available = matching.map { candidate(it, supported = true) },
        ).map(DecoderCandidate::name).toSet()

        matching
            .filter { it.name in selectedCandidates }
            .distinctBy(MediaCodecInfo::name)
            .let {
                // sortedByDescending is stable, so hardware-accelerated rows move to the front
                // while each group keeps MediaCodec's own ranking.
                if (mode == DecoderMode.HARDWARE) it.sortedByDescending(MediaCodecInfo::hardwareAccelerated)
                else it
            }
    }

    /** Ordered runtime capability report. */
    @Throws(MediaCodecUtil.DecoderQueryException::class)
    fun supported(
        format: Format,
        requiresSecureDecoder: Boolean = Companion.requiresSecureDecoder(format),
        requiresTunnelingDecoder: Boolean = false,
    ): List<DecoderCandidate> {
        if (!MimeTypes.isVideo(format.sampleMimeType)) return emptyList()
        // Capability probes also pass through recordingQuery, so decoders seen here can be
        // resolved later by actualMode.
        return MediaCodecUtil.getDecoderInfosSoftMatch(
            recordingQuery,
            format,
            requiresSecureDecoder,
            requiresTunnelingDecoder,
        )
            .distinctBy(MediaCodecInfo::name)
            .filter { (!requiresSecureDecoder || it.secure) && (!requiresTunnelingDecoder || it.tunneling) }
            .map { candidate(it, supported = formatSupport(it, format)) }
            .filter(DecoderCandidate::supportsFormat)
    }

    /** Resolves a real MediaCodec identity back to its effective mode, or null if unknown. */
    fun actualMode(decoderName: String?): DecoderMode? {
        // A null name, or one never returned through recordingQuery, yields null.
        val info = decoderName?.let(knownVideoCodecs::get) ?: return null
        // Only the mode flags matter here, so format support is fixed to true.
        val candidate = candidate(info, supported = true)
        return when {
            // The software check runs first, so a row that is both software-only and
            // hardware-accelerated resolves to SOFTWARE.
            VideoDecoderPolicy.isSoftwareOnly(candidate) -> DecoderMode.SOFTWARE
            info.hardwareAccelerated -> DecoderMode.HARDWARE
            else -> null
        }
    }

    companion object {
        fun requiresSecureDecoder(format: Format): Boolean =
            format.drmInitData != null || format.cryptoType != C.CRYPTO_TYPE_NONE
    }

    private fun candidate(info: MediaCodecInfo, supported: Boolean) = DecoderCandidate(
        name = info.name,
        supportsFormat = supported,
        softwareOnly = info.softwareOnly,
        hardwareAccelerated = info.hardwareAccelerated,
    )
}
