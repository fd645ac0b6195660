/*
 * Checks that Sp658eProtocol.fixed masks only a frame's payload and holds brightness at 255, and
 * that Sp658eStateDecoder holds the first part of a split report, drops a frame with a wrong
 * length and returns the joined report once the second part arrives.
 */
package io.github.dalranor.sunnytv.feature.ambilight

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Sp658eProtocolTest {

    /**
     * toByte keeps the low eight bits, so values such as 0xFF can be written unsigned.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun colourFrameMasksOnlyThePayload() {
        val frames = Sp658eProtocol.fixed(0x10FF00, 300)
        assertArrayEquals(bytes(0x53, 0x53, 0x34, 0x01, 0x00, 0x02, 0x01 xor 0x0B, 0x01 xor 0x0B), frames[0])
        // 0x34 xor 0x3F = 0x0B; brightness 300 is held at 255.
        assertArrayEquals(
            bytes(0x53, 0x52, 0x34, 0x01, 0x00, 0x04, 0x10 xor 0x0B, 0xFF xor 0x0B, 0x00 xor 0x0B, 0xFF xor 0x0B),
            frames[1],
        )
    }

    @Test
    fun stateDecoderJoinsSplitReportAndDropsBadLength() {
        val decoder = Sp658eStateDecoder()
        // Seed 0x40 masks with 0x40 xor 0x3F = 0x7F.
        val first = bytes(0x53, 0x02, 0x40, 0x02, 0x00, 0x02, 0x01 xor 0x7F, 0x02 xor 0x7F)
        val second = bytes(0x53, 0x02, 0x40, 0x02, 0x01, 0x01, 0x03 xor 0x7F)
        val wrongLength = bytes(0x53, 0x02, 0x40, 0x02, 0x01, 0x05, 0x03)
        assertNull(decoder.accept(first, 0))
        // The dropped frame does not clear the part held from the first frame, so the next call
        // still joins both parts.
        assertNull(decoder.accept(wrongLength, 10))
        assertArrayEquals(bytes(0x53, 0x02, 0x00, 0x01, 0x00, 0x00, 0x01, 0x02, 0x03), decoder.accept(second, 20))
    }
}
