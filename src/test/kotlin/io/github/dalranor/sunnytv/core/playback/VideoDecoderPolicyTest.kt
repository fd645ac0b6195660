package io.github.dalranor.sunnytv.core.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VideoDecoderPolicyTest {

    private val hardware = DecoderCandidate("c2.vendor.hevc.decoder", supportsFormat = true, hardwareAccelerated = true)
    private val software = DecoderCandidate("c2.android.hevc.decoder", supportsFormat = true)

    @Test
    fun hardwareFailureMovesToSoftwareThenGivesUp() {
        val start = DecoderSelection(mode = DecoderMode.HARDWARE, generation = 1, automaticFallbackUsed = false)
        val moved = VideoDecoderPolicy.automaticFallback(
            start, DecoderFailure(1, 4001, DecoderTrack.VIDEO), listOf(hardware, software),
        )
        assertEquals(DecoderFallbackReason.SWITCH_TO_SOFTWARE, moved.reason)
        assertEquals(DecoderSelection(DecoderMode.SOFTWARE, 2, true), moved.next)

        val again = VideoDecoderPolicy.automaticFallback(
            moved.next!!, DecoderFailure(2, 4001, DecoderTrack.VIDEO), listOf(hardware, software),
        )
        assertEquals(DecoderFallbackReason.ALREADY_SOFTWARE, again.reason)
        assertNull(again.next)
    }

    @Test
    fun noSoftwareCandidateLeavesTheSelection() {
        val start = DecoderSelection(mode = DecoderMode.HARDWARE, generation = 3, automaticFallbackUsed = false)
        val decision = VideoDecoderPolicy.automaticFallback(
            start, DecoderFailure(3, 4003, DecoderTrack.UNKNOWN, "video/hevc"), listOf(hardware),
        )
        assertEquals(DecoderFallbackReason.NO_SOFTWARE_DECODER, decision.reason)
        assertNull(decision.next)
    }
}
