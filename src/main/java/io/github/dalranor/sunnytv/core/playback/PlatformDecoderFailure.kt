/*
 * Turns a Media3 playback error into decoder diagnostics by walking its cause chain and taking the
 * first renderer, decoder-initialization, decoder and platform codec exception of each kind. Every
 * public method starts from the same bounded chain, so they agree on which exception supplies the
 * format and MIME. Strings copied from exceptions must match strict patterns or become null, and
 * some numeric fields outside set ranges are dropped. The track comes from the sample MIME first
 * and falls back to the renderer name only when no MIME survives.
 */
package io.github.dalranor.sunnytv.core.playback

import android.media.MediaCodec
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer

object PlatformDecoderFailure {
    fun format(error: Throwable): Format? =
        chain(error).filterIsInstance<ExoPlaybackException>().firstOrNull { it.type == ExoPlaybackException.TYPE_RENDERER }
            ?.rendererFormat

    /**
     * Precedence matters: an initialization exception's own flag wins outright, even when false.
     * Failing that, any decoder exception from a secure codec gives true. Otherwise the format is
     * checked by PlatformVideoDecoders, and with no format at all the answer is true.
     */
    fun requiresSecureDecoder(error: Throwable, inputFormat: Format? = format(error)): Boolean {
        val causes = chain(error)
        causes.filterIsInstance<MediaCodecRenderer.DecoderInitializationException>().firstOrNull()?.let {
            return it.secureDecoderRequired
        }
        causes.filterIsInstance<MediaCodecDecoderException>().forEach { exception ->
            if (exception.codecInfo?.secure == true) return true
        }
        return inputFormat?.let { PlatformVideoDecoders.requiresSecureDecoder(it) } ?: true
    }

    /**
     * Pairs the caller's generation with the error code, the inferred track and the checked MIME.
     */
    fun failure(error: PlaybackException, generation: Long): DecoderFailure {
        val causes = chain(error)
        val inputFormat = format(error)
        val mime = sampleMime(causes, inputFormat)
        return DecoderFailure(generation, error.errorCode, track(causes, mime), mime)
    }

    fun facts(
        error: PlaybackException,
        mode: DecoderMode,
        softwareCandidateCount: Int? = null,
    ): DecoderDiagnosticFacts {
        val causes = chain(error)
        val renderer = causes.filterIsInstance<ExoPlaybackException>()
            .firstOrNull { it.type == ExoPlaybackException.TYPE_RENDERER }
        val inputFormat = renderer?.rendererFormat
        val initialization = causes
            .filterIsInstance<MediaCodecRenderer.DecoderInitializationException>()
            .firstOrNull()
        val decoder = causes.filterIsInstance<MediaCodecDecoderException>().firstOrNull()
        val codec = causes.filterIsInstance<MediaCodec.CodecException>().firstOrNull()
        val mime = sampleMime(causes, inputFormat)
        return DecoderDiagnosticFacts(
            errorCode = error.errorCode,
            mode = mode,
            track = track(causes, mime),
            rendererName = safeToken(renderer?.rendererName),
            decoderName = safeToken(
                initialization?.codecInfo?.name ?: decoder?.codecInfo?.name,
            ),
            sampleMime = mime,
            codecs = safeCodecs(inputFormat?.codecs),
            width = inputFormat?.width ?: 0,
            height = inputFormat?.height ?: 0,
            frameRate = inputFormat?.frameRate,
            colorSpace = inputFormat?.colorInfo?.colorSpace,
            colorTransfer = inputFormat?.colorInfo?.colorTransfer,
            colorRange = inputFormat?.colorInfo?.colorRange,
            bitDepth = inputFormat?.colorInfo?.lumaBitdepth?.takeIf { it > 0 },
            codecDiagnostic = safeToken(
                codec?.diagnosticInfo ?: initialization?.diagnosticInfo ?: decoder?.diagnosticInfo,
            ),
            codecErrorCode = codec?.errorCode ?: decoder?.errorCode?.takeIf { it != 0 },
            recoverable = codec?.isRecoverable,
            transient = codec?.isTransient,
            softwareCandidateCount = softwareCandidateCount?.takeIf { it in 0..128 },
        )
    }

    private fun sampleMime(causes: List<Throwable>, format: Format?): String? {
        val value = format?.sampleMimeType
            ?: causes.filterIsInstance<MediaCodecRenderer.DecoderInitializationException>()
                .firstOrNull()?.mimeType
            ?: causes.filterIsInstance<MediaCodecDecoderException>().firstOrNull()?.codecInfo?.mimeType
        // Only the first non-null candidate is checked, so "video/avc" passes, but a format MIME
        // with a space returns null without trying the exception fallbacks.
        return value?.takeIf { sampleMime.matches(it) }
    }

    private fun track(causes: List<Throwable>, mime: String?): DecoderTrack {
        // Unlike format, this takes the first wrapper of any type, so a non-renderer error is
        // OTHER whatever its MIME.
        val renderer = causes.filterIsInstance<ExoPlaybackException>().firstOrNull()
        if (renderer != null && renderer.type != ExoPlaybackException.TYPE_RENDERER) {
            return DecoderTrack.OTHER
        }
        return when {
            MimeTypes.isAudio(mime) -> DecoderTrack.AUDIO
            MimeTypes.isVideo(mime) -> DecoderTrack.VIDEO
            mime != null -> DecoderTrack.OTHER
            else -> when {
                // For example "MediaCodecAudioRenderer" gives AUDIO, while a name containing both
                // Audio and Video gives UNKNOWN.
                renderer?.rendererName?.let(::safeToken)
                    ?.let { it.contains("Audio") && !it.contains("Video") && it.endsWith("Renderer") } == true ->
                    DecoderTrack.AUDIO
                renderer?.rendererName?.let(::safeToken)
                    ?.let { it.contains("Video") && !it.contains("Audio") && it.endsWith("Renderer") } == true ->
                    DecoderTrack.VIDEO
                else -> DecoderTrack.UNKNOWN
            }
        }
    }

    // Walks the cause chain, stopping at 12 entries or when a cause repeats.
    private fun chain(error: Throwable): List<Throwable> {
        val result = ArrayList<Throwable>()
        var current: Throwable? = error
        while (current != null && result.size < 12) {
            // Identity comparison stops on a cyclic cause chain; the size bound caps the walk at
            // 12 entries.
            if (result.any { it === current }) break
            result += current
            current = current.cause
        }
        return result
    }

    /**
     * A token starts with a letter or digit and is at most 120 characters long.
     */
    private val token = Regex("[A-Za-z0-9][A-Za-z0-9._+\\-]{0,119}")
    private val sampleMime = Regex("[A-Za-z0-9.+\\-]{1,40}/[A-Za-z0-9.+\\-]{1,40}")

    private fun safeToken(value: String?) = value?.takeIf(token::matches)

    private fun safeCodecs(value: String?): String? {
        // Control characters and the Unicode line and paragraph separators reject the whole value.
        if (value == null || value.length > 160 || value.any { it.isISOControl() || it == '\u2028' || it == '\u2029' }) {
            return null
        }
        val parts = value.split(',').map(String::trim)
        // For example "avc1.64001f,mp4a.40.2" becomes "avc1.64001f, mp4a.40.2", while five entries
        // or an empty entry from a trailing comma give null.
        return parts.takeIf { it.size in 1..4 && it.all(token::matches) }?.joinToString(", ")
    }
}
