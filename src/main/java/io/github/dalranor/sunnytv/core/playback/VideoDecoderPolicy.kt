/*
 * Decides which decoders serve hardware or software mode, and whether a playback failure should
 * trigger a one-time automatic switch to software decoding. Every manual or automatic change
 * creates a selection with the next generation number. Failures reported against an older
 * generation are then ignored as stale. automaticFallback reuses isVideoDecoderFailure and
 * candidates to classify the failure and to confirm that a software decoder exists before
 * switching.
 */
package io.github.dalranor.sunnytv.core.playback

internal object VideoDecoderPolicy {
    private val videoDecoderErrors = setOf(4001, 4003, 4004, 4005)

    fun isSoftwareOnly(candidate: DecoderCandidate): Boolean =
        when {
            // Explicit flags win in this order: a hardware-accelerated flag means not
            // software-only, even when softwareOnly is also true. Only when neither flag decides
            // does the name prefix apply, e.g. "C2.Android.avc.decoder" lowercases to match
            // "c2.android.".
            candidate.hardwareAccelerated == true -> false
            candidate.softwareOnly == true -> true
            else -> legacySoftwarePrefixes.any { candidate.name.lowercase().startsWith(it) }
        }

    fun candidates(mode: DecoderMode, available: List<DecoderCandidate>): List<DecoderCandidate> =
        available
            .filter { it.supportsFormat }
            .filter {
                when (mode) {
                    DecoderMode.HARDWARE -> !isSoftwareOnly(it)
                    DecoderMode.SOFTWARE -> isSoftwareOnly(it)
                }
            }
            .distinctBy { it.name }

    fun manualSelection(current: DecoderSelection, mode: DecoderMode): DecoderSelection =
        DecoderSelection(mode = mode, generation = nextGeneration(current), automaticFallbackUsed = false)

    /**
     * A failure counts as a video decoder failure when its error code is a decoder error and
     * it belongs to the video track; a failure on an unknown track counts only with a known
     * video sample MIME.
     */
    fun isVideoDecoderFailure(failure: DecoderFailure): Boolean {
        if (failure.errorCode !in videoDecoderErrors) return false
        val normalizedMime = failure.sampleMime?.lowercase()
        // An audio sample MIME overrides the reported track.
        if (normalizedMime?.startsWith("audio/") == true) return false
        return when (failure.track) {
            DecoderTrack.VIDEO -> true
            DecoderTrack.AUDIO, DecoderTrack.OTHER -> false
            // With an UNKNOWN track, a null MIME is not in the set, so the failure does not count.
            DecoderTrack.UNKNOWN -> normalizedMime in videoSampleMimes
        }
    }

    /**
     * Automatic recovery switches to software only for the first video decoder failure of the
     * current hardware generation; stale, non-video and non-decoder failures leave the
     * selection unchanged.
     */
    fun automaticFallback(
        current: DecoderSelection,
        failure: DecoderFailure,
        available: List<DecoderCandidate>,
    ): DecoderFallbackDecision {
        // The order of checks picks the reason, e.g. a stale audio failure reports STALE_FAILURE
        // rather than NON_VIDEO_FAILURE.
        if (failure.generation != current.generation) {
            return DecoderFallbackDecision(next = null, reason = DecoderFallbackReason.STALE_FAILURE)
        }
        if (current.mode == DecoderMode.SOFTWARE) {
            return DecoderFallbackDecision(next = null, reason = DecoderFallbackReason.ALREADY_SOFTWARE)
        }
        if (current.automaticFallbackUsed) {
            return DecoderFallbackDecision(next = null, reason = DecoderFallbackReason.AUTOMATIC_FALLBACK_USED)
        }

        val normalizedMime = failure.sampleMime?.lowercase()
        val nonVideoOwner = failure.track in setOf(DecoderTrack.AUDIO, DecoderTrack.OTHER)
        val explicitAudioMime = normalizedMime?.startsWith("audio/") == true
        val unknownNonVideoMime = failure.track == DecoderTrack.UNKNOWN &&
            normalizedMime !in videoSampleMimes
        // These conditions cover the non-video branches of isVideoDecoderFailure, so the next
        // check can only fail on the error code.
        if (nonVideoOwner || explicitAudioMime || unknownNonVideoMime) {
            return DecoderFallbackDecision(next = null, reason = DecoderFallbackReason.NON_VIDEO_FAILURE)
        }
        if (!isVideoDecoderFailure(failure)) {
            return DecoderFallbackDecision(next = null, reason = DecoderFallbackReason.NON_DECODER_FAILURE)
        }
        // With no supported software-only candidate, the selection stays unchanged instead of
        // switching to nothing usable.
        if (candidates(DecoderMode.SOFTWARE, available).isEmpty()) {
            return DecoderFallbackDecision(next = null, reason = DecoderFallbackReason.NO_SOFTWARE_DECODER)
        }
        return DecoderFallbackDecision(
            next = DecoderSelection(
                mode = DecoderMode.SOFTWARE,
                generation = nextGeneration(current),
                automaticFallbackUsed = true,
            ),
            reason = DecoderFallbackReason.SWITCH_TO_SOFTWARE,
        )
    }

    private fun nextGeneration(current: DecoderSelection): Long {
        // check throws IllegalStateException instead of letting the generation wrap around to
        // Long.MIN_VALUE.
        check(current.generation < Long.MAX_VALUE) { "Decoder generation exhausted" }
        return current.generation + 1
    }

    private val legacySoftwarePrefixes = listOf("omx.google.", "c2.android.", "c2.google.")
    private val videoSampleMimes = setOf(
        "video/avc",
        "video/hevc",
        "video/x-vnd.on2.vp8",
        "video/x-vnd.on2.vp9",
        "video/av01",
        "video/dolby-vision",
        "video/mpeg2",
        "video/mp4v-es",
        "video/3gpp",
        "video/mjpeg",
        "video/mpeg",
        "video/wvc1",
        "video/x-ms-wmv",
    )
}
