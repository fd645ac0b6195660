/*
 * Smooths per-light mirror colours between frames, first scaling every colour to full brightness.
 * After a gap of a second or more, the output jumps straight to the new colours. Otherwise each
 * light moves toward the per-channel median of the last three frames, at a rate set by the time
 * since the previous call.
 */
package io.github.dalranor.sunnytv.feature.ambilight

import java.util.ArrayDeque
import kotlin.math.max
import kotlin.ranges.coerceIn

/** 多灯镜像稳定器：逐灯取最近三帧中位数，再用固定时间常数平滑；通道差值不超过 3 时直接采用目标值。 */
class StableLightColors(private val fallback: Int) {
  private var current = IntArray(4) { normalize(fallback).ifZero { 0xFFFFFF } }
  private var lastAt = 0L
  private val history = ArrayDeque<IntArray>()

  fun next(colors: IntArray, nowMs: Long): IntArray {
    require(colors.size == 4 || colors.size == 7)
    // 灯数变化时放弃旧帧并重置状态。
    if (current.size != colors.size) {
      current = IntArray(colors.size) { normalize(fallback).ifZero { 0xFFFFFF } }
      history.clear()
      lastAt = 0L
    }
    if (lastAt == 0L || nowMs - lastAt >= 1_000L) { 
      history.clear()
      val normalized = colors.map(::normalize).toIntArray()
      history.addLast(normalized)
      val snapped = IntArray(colors.size) { normalized[it].ifZero { current[it] } }
      current = snapped
      lastAt = nowMs
      return snapped.clone()
    }
    history.addLast(colors.map(::normalize).toIntArray())
    if (history.size > 3) history.removeFirst()
    val dt = if (lastAt == 0L) 100L else (nowMs - lastAt).coerceIn(1L, 250L)
    // alpha = 1 - exp(-dt/450). At dt 100 it is about 0.2, so a channel at 100 heading to 200
    // moves to 120.
    val alpha = (1f - Math.exp(-dt / 450.0)).toFloat()
    lastAt = nowMs
    // Right after a snap only one frame is held, so the next two calls return the current colours
    // unchanged.
    if (history.size < 3) return current.clone()
    val frames = history.toList()
    val result = IntArray(colors.size) { index ->
      val median = listOf(16, 8, 0).fold(0) { value, shift ->
        value or (frames.map { (it[index] shr shift) and 255 }.sorted()[1] shl shift)
      }.let(::normalize)
      // 中位数为黑色时保留当前颜色。
      if (median == 0) return@IntArray current[index]
      listOf(16, 8, 0).fold(0) { value, shift ->
        val now = (current[index] shr shift) and 255
        val target = (median shr shift) and 255
        val delta = target - now
        val hue = if (kotlin.math.abs(delta) > 3) (now + delta * alpha).toInt().coerceIn(0, 255) else target
        value or (hue shl shift)
      }.let(::normalize)
    }
    current = result
    return result.clone()
  }

  private fun normalize(color: Int): Int {
    val red = (color shr 16) and 255
    val green = (color shr 8) and 255
    val blue = color and 255
    val peak = max(red, max(green, blue))
    // Scales the colour so its brightest channel becomes 255; for example, 0x402010 gives
    // 0xFF7F3F. Peaks below 12 map to black.
    return if (peak < 12) 0 else ((red * 255 / peak) shl 16) or ((green * 255 / peak) shl 8) or (blue * 255 / peak)
  }
}

private fun Int.ifZero(value: () -> Int) = if (this == 0) value() else this
