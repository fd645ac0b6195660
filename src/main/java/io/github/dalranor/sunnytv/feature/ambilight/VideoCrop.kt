/*
 * bufferRect maps a view rectangle to buffer pixels in left, top, right, bottom order, which
 * matches the bounds form that visiblePixels reads. visiblePixels then resamples that region by
 * nearest neighbour to fill the whole frame.
 */
package io.github.dalranor.sunnytv.feature.ambilight

import kotlin.ranges.coerceIn

/** 把 [bounds] 指定的源区域缩放填满整幅输出。 */
object VideoCrop {
  fun visiblePixels(input: IntArray, output: IntArray, width: Int, height: Int, bounds: IntArray) {
    require(input.size >= width * height && output.size >= width * height && bounds.size == 4)
    val left = bounds[0].coerceIn(0, width - 1)
    val top = bounds[1].coerceIn(0, height - 1)
    // Bounds are clamped so the region is at least one pixel wide and one pixel tall.
    val right = bounds[2].coerceIn(left + 1, width)
    val bottom = bounds[3].coerceIn(top + 1, height)
    for (y in 0 until height) {
      val sourceY = top + y * (bottom - top) / height
      // With width 100, left 10 and right 60, x 99 reads source column 10 + 99*50/100 = 59.
      for (x in 0 until width) output[x + y * width] = input[left + x * (right - left) / width + sourceY * width]
    }
  }

  /** 把视图坐标矩形映射到缓冲区坐标：左上取下整、右下取上整，并夹回缓冲区范围。 */
  fun bufferRect(
    viewWidth: Int,
    viewHeight: Int,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    bufferWidth: Int,
    bufferHeight: Int,
  ): IntArray {
    require(viewWidth > 0 && viewHeight > 0 && bufferWidth > 0 && bufferHeight > 0)
    // Products are taken in Long so large coordinates cannot overflow Int.
    fun floorX(value: Int) = (value.toLong() * bufferWidth / viewWidth).toInt().coerceIn(0, bufferWidth)
    fun floorY(value: Int) = (value.toLong() * bufferHeight / viewHeight).toInt().coerceIn(0, bufferHeight)
    fun ceilX(value: Int) = ((value.toLong() * bufferWidth + viewWidth - 1) / viewWidth).toInt().coerceIn(0, bufferWidth)
    fun ceilY(value: Int) = ((value.toLong() * bufferHeight + viewHeight - 1) / viewHeight).toInt().coerceIn(0, bufferHeight)
    return intArrayOf(floorX(left), floorY(top), ceilX(right), ceilY(bottom))
  }
}
