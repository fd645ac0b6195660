package io.github.dalranor.sunnytv.feature.ambilight

import kotlin.ranges.coerceIn

/**
 * SP658E 的帧协议。每帧：`53 CMD seed 01 00 len` 6 字节头部后接数据，数据按 `字节 xor seed xor 0x3F` 混淆。
 */
object Sp658eProtocol {
  /** 状态查询包。 */
  val query = byteArrayOf(0x53, 0x02, 0x5B, 0x01, 0x00, 0x01, 0xDD.toByte())

  /**
   * Each payload byte is XORed with the low byte of seed and with 0x3F. The seed itself travels
   * unmasked in header byte 2, and the single length byte limits the payload to 255 bytes.
   */
  fun frame(command: Int, payload: ByteArray, seed: Int = 0x34): ByteArray {
    require(payload.size <= 255)
    val header = byteArrayOf(
      0x53,
      command.toByte(),
      seed.toByte(),
      0x01,
      0x00,
      payload.size.toByte(),
    )
    return header + payload.map { (it.toInt() xor seed xor 0x3F).toByte() }.toByteArray()
  }

  /** 固定色：先切到模式 0x01，再下发颜色与亮度（亮度夹在 1..255）。 */
  fun fixed(rgb: Int, brightness: Int): List<ByteArray> {
    val level = brightness.coerceIn(1, 255)
    return listOf(
      frame(0x53, byteArrayOf(0x01, 0x01)),
      frame(0x52, byteArrayOf((rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte(), level.toByte())),
    )
  }

  /** 返回需要按序写出的帧；[rgb] 非 null 时下发纯色，否则下发 [slots] 镜像数据。 */
  fun update(
    rgb: Int?,
    slots: ByteArray?,
    brightness: Int,
    previousMode: Int,
    previousBrightness: Int,
  ): List<ByteArray> {
    val level = brightness.coerceIn(1, 255)
    return buildList {
      if (rgb != null) {
        // The mode frame is skipped when the controller is already in mode 0x01, so repeated
        // colour updates cost one frame each.
        if (previousMode != 0x01) add(frame(0x53, byteArrayOf(0x01, 0x01)))
        add(frame(0x52, byteArrayOf((rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte(), level.toByte())))
      } else {
        // 仅在模式或亮度变化时下发亮度帧。
        if (previousMode != 0x07 || previousBrightness != level) {
          add(frame(0x52, byteArrayOf(0x00, 0x00, 0x00, level.toByte())))
        }
        add(frame(0x63, requireNotNull(slots)))
        if (previousMode != 0x07) add(frame(0x53, byteArrayOf(0x07, 0x01)))
      }
    }
  }

  /** 多段镜像数据：每段 `[长度,R,G,B]`，单段最多 150 灯，最多 7 段，总灯数不超过 600。 */
  fun runs(colors: IntArray): ByteArray {
    require(colors.isNotEmpty() && colors.size <= 600)
    // 把连续的相同颜色压缩为硬件数据段。
    val segments = buildList {
      var position = 0
      while (position < colors.size) {
        var end = position + 1
        // A run ends at a colour change or after 150 lights, so 600 lights of one colour give four
        // segments of 150.
        while (end < colors.size && colors[end] == colors[position] && end - position < 150) end++
        add(end - position to colors[position])
        position = end
      }
    }
    require(segments.size <= 7) { "四边分段超过控制器的七段限制，请调整定位" }
    // 固定 29 字节：0x01 前缀后每段 4 字节，共 7 段。
    val data = ByteArray(29)
    data[0] = 0x01
    segments.forEachIndexed { index, (length, rgb) ->
      data[1 + index * 4] = length.toByte()
      data[2 + index * 4] = (rgb shr 16).toByte()
      data[3 + index * 4] = (rgb shr 8).toByte()
      data[4 + index * 4] = rgb.toByte()
    }
    return data
  }

  fun edges(layout: LightLayout, colors: IntArray): ByteArray {
    require(colors.size == 4 && layout.direction() != null)
    val byAddress = IntArray(layout.count)
    val direction = requireNotNull(layout.direction())
    val lengths = layout.lengths()
    layout.corners.forEachIndexed { edge, corner ->
      repeat(lengths[edge]) { step ->
        byAddress[Math.floorMod(corner + direction * step, layout.count)] = colors[edge]
      }
    }
    return runs(byAddress)
  }

  fun marker(count: Int, address: Int): ByteArray = runs(IntArray(count) { if (it == address) 0xFFFFFF else 0 })
}
