/*
 * Completes a two-byte AAC-LC config with channel configuration zero by appending the program
 * config element found at the start of the first frame, and returns the channel count it declares.
 * fromFrame reads the frame bit by bit and copies each field into an output bit list that follows
 * the original config bits. Any failed check or overrun returns null.
 */
package io.github.dalranor.sunnytv.feature.player

// 通道配置为0的两字节AAC-LC配置缺少PCE时，用首帧中的PCE补全配置。
internal object AacPceConfig {
    data class Config(val bytes: ByteArray, val channels: Int)

    /**
     * Object type 2 must sit in the top five bits, and the channel configuration and the three
     * trailing flag bits of the second byte must all be zero.
     */
    fun incomplete(config: ByteArray): Boolean =
        config.size == 2 && ((config[0].toInt() and 0xFF) shr 3) == 2 && (config[1].toInt() and 0x7F) == 0

    fun fromFrame(config: ByteArray, frame: ByteArray): Config? = runCatching {
        require(incomplete(config) && frame.size in 1..8192)
        var position = 0
        fun bits(count: Int): Int {
            require(count in 0..16 && position + count <= frame.size * 8)
            var value = 0
            repeat(count) {
                value = (value shl 1) or
                    ((frame[position / 8].toInt() shr (7 - position % 8)) and 1)
                position++
            }
            return value
        }
        val output = mutableListOf<Int>()
        fun writeBits(value: Int, count: Int) {
            for (bit in count - 1 downTo 0) output += (value shr bit) and 1
        }
        fun copy(count: Int): Int = bits(count).also { writeBits(it, count) }
        require(bits(3) == 5) // PCE
        config.forEach { writeBits(it.toInt() and 0xFF, 8) }
        copy(4) // instance_tag
        require(copy(2) == 1) // AAC-LC
        require(copy(4) == (((config[0].toInt() and 0x07) shl 1) or
            ((config[1].toInt() shr 7) and 1))) // sampling_frequency_index必须与容器配置一致
        val front = copy(4)
        val side = copy(4)
        val back = copy(4)
        val lfe = copy(2)
        val assoc = copy(3)
        val coupled = copy(4)
        repeat(copy(1)) { copy(4) }
        repeat(copy(1)) { copy(4) }
        repeat(copy(1)) { copy(3) }
        // Each front, side or back element adds two channels when its is-CPE bit is 1, otherwise
        // one. For example, SCE plus CPE in front, one back CPE and one LFE give 3 + 2 + 1 = 6.
        var channels = lfe
        repeat(front + side + back) {
            channels += 1 + copy(1)
            copy(4)
        }
        repeat(lfe + assoc) { copy(4) }
        repeat(coupled) { copy(5) }
        require(channels in 1..8)
        // Alignment is counted from the start of the frame. The comment text is only
        // bounds-checked and is written back with zero length.
        position = (position + 7) / 8 * 8
        val bytes = bits(8)
        require(position + bytes * 8 <= frame.size * 8)
        while (output.size % 8 != 0) output += 0
        writeBits(0, 8) // comment_field_bytes = 0
        Config(
            ByteArray(output.size / 8) { byte ->
                var value = 0
                repeat(8) { bit -> value = (value shl 1) or output[byte * 8 + bit] }
                value.toByte()
            },
            channels,
        )
    }.getOrNull()
}
