/*
 * Replaces a span of subtitle text with the same characters drawn from a private paint that copies
 * the host paint, multiplies its text size by scale and applies the given styles. getSize and draw
 * both rebuild that paint first, so measurement and drawing use the same size. draw then paints an
 * optional background box, an outline stroke and finally the fill.
 */
package io.github.dalranor.sunnytv.feature.player

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.ReplacementSpan
import kotlin.math.ceil

/** Draws a scaled run of text with an optional background box and outline. */
internal class AssWordSpan(
  private val scale: Float,
  private val borderEm: Float,
  private val borderColour: Int,
  private val drawStyles: Array<CharacterStyle>,
  ) : ReplacementSpan() {
  private val ink = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
  private val rectangle = Paint()

  /**
   * Every call starts again from the host paint, so stroke style or border colour left by an
   * earlier draw never carries over, and the scale is applied once rather than compounded.
   */
  private fun resolve(paint: Paint) {
    if (paint is TextPaint) {
      ink.set(paint)
    } else {
      ink.set(paint)
    }
    ink.textSize *= scale
    drawStyles.forEach { it.updateDrawState(ink) }
  }

  override fun getSize(
    paint: Paint,
    text: CharSequence,
    start: Int,
    end: Int,
    fm: Paint.FontMetricsInt?,
    ): Int {
    resolve(paint)
    // Reporting the scaled metrics lets the line height follow the scaled glyphs.
    fm?.let(ink::getFontMetricsInt)
    return ceil(ink.measureText(text, start, end)).toInt()
  }

  override fun draw(
    canvas: Canvas,
    text: CharSequence,
    start: Int,
    end: Int,
    x: Float,
    top: Int,
    y: Int,
    bottom: Int,
    paint: Paint,
    ) {
    resolve(paint)
    val fill = ink.color
    // A background colour paints an opaque box behind the glyphs
    if (ink.bgColor != 0) {
      rectangle.color = ink.bgColor
      canvas.drawRect(
        x,
        y + ink.ascent(),
        x + ink.measureText(text, start, end),
        y + ink.descent(),
        rectangle,
      )
    }
    if (borderEm > 0f) {
      ink.style = Paint.Style.STROKE
      ink.strokeJoin = Paint.Join.ROUND
      // The stroke straddles the glyph edge, so doubling makes the border reach borderEm of the
      // text size outside it; for example 0.05 at 40 px gives a 4 px stroke, 2 px beyond the edge.
      ink.strokeWidth = borderEm * 2f * ink.textSize
      ink.color = borderColour
      canvas.drawText(text, start, end, x, y.toFloat(), ink)
    }
    // The fill is drawn last, over the inner half of the stroke, with the colour saved before the
    // border overwrote it.
    ink.style = Paint.Style.FILL
    ink.color = fill
    canvas.drawText(text, start, end, x, y.toFloat(), ink)
  }
}
