package io.github.dalranor.sunnytv.feature.ambilight

/** 重组 SP658E 分片状态报告，丢弃头部或长度不符的包。 */
class Sp658eStateDecoder {
  private var parts = arrayOfNulls<ByteArray>(0)
  private var started = 0L

  fun accept(packet: ByteArray, nowMs: Long): ByteArray? {
    if (packet.size < 6 || packet[0].toInt() != 0x53 || packet[1].toInt() != 0x02) return null
    val total = packet[3].toInt() and 0xFF
    val index = packet[4].toInt() and 0xFF
    val length = packet[5].toInt() and 0xFF
    if (total !in 1..4 || index >= total || packet.size != length + 6) return null
    // Collected parts are discarded when they are older than three seconds, when the part count
    // changes, or when a new part 0 arrives.
    if (nowMs - started > 3_000 || parts.size != total || index == 0) {
      parts = arrayOfNulls(total)
      started = nowMs
    }
    val seed = packet[2].toInt() and 0xFF
    parts[index] = packet.copyOfRange(6, packet.size)
      .map { if (seed == 0) it else (it.toInt() xor seed xor 0x3F).toByte() }
      .toByteArray()
    if (parts.any { it == null }) return null
    val payload = parts.fold(byteArrayOf(0x53, 0x02, 0x00, 0x01, 0x00, 0x00)) { target, part ->
      target + requireNotNull(part)
    }
    parts = arrayOfNulls(0)
    return payload
  }
}
