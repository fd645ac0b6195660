/*
 * Draws subtitle cues at fractional positions inside a video picture rectangle that is centred in
 * the view and offset by the picture's x and y. setCues, setPicture, setFallbackTextSize and size
 * changes all drop the cached layouts and invalidate. The next onDraw lays out each cue once,
 * bitmaps as scaled rectangles and text as StaticLayouts, and reuses them until another change.
 * Drawing is clipped to the picture and done in its coordinates.
 */
package io.github.dalranor.sunnytv.feature.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import androidx.media3.common.text.Cue
import kotlin.math.min

/** Draws authored ASS subtitle cues at their own positions inside the video picture. */
class AuthoredAssView(
  context: Context,
) : View(context) {
  /**
   * Holds only what authoredAssCues keeps from the list passed to setCues.
   */
  private var cues: List<Cue> = emptyList()
  private var picture: VideoBounds? = null
  /**
   * Null marks the layouts as stale; onDraw rebuilds them lazily.
   */
  private var layouts: List<PositionedCue>? = null
  private var fallbackTextSize = 0.0533f
  private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

  init {
    tag = "authored-ass-subtitles"
    visibility = GONE
    isFocusable = false
  }

  fun setCues(value: List<Cue>) { cues = authoredAssCues(value); reflow() }
  /**
   * Equal bounds skip the relayout.
   */
  fun setPicture(value: VideoBounds?) { if (picture != value) { picture = value; reflow() } }

  /** Text size, as a fraction of the picture height, for cues without their own size. */
  fun setFallbackTextSize(value: Float) { if (fallbackTextSize != value) { fallbackTextSize = value; reflow() } }

  private fun reflow() { layouts = null; invalidate() }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); reflow() }

  override fun onDraw(canvas: Canvas) {
    // Nothing is drawn when there are no cues or when the picture has zero width or height.
    val bounds = picture?.takeIf { it.width > 0 && it.height > 0 }?.takeIf { cues.isNotEmpty() } ?: return
    val left = (width - bounds.width) / 2f + bounds.x
    val top = (height - bounds.height) / 2f + bounds.y
    // Cues that cannot be positioned are left out of the cache and are not retried until the next
    // reflow.
    val cached = layouts ?: cues.mapNotNull { positioned(it, bounds.width, bounds.height) }.also { layouts = it }
    // Cues are laid out in picture coordinates and clipped to the picture.
    val save = canvas.save()
    canvas.clipRect(left, top, left + bounds.width, top + bounds.height)
    canvas.translate(left, top)
    for (cue in cached) cue.draw(canvas)
    canvas.restoreToCount(save)
  }

  private fun positioned(cue: Cue, pictureWidth: Int, pictureHeight: Int): PositionedCue? {
    val x = cue.position * pictureWidth
    val y = cue.line * pictureHeight
    // A cue whose anchor is not a finite coordinate is skipped.
    if (!x.isFinite() || !y.isFinite()) return null

    cue.bitmap?.let { bitmap ->
      val bitmapWidth = cue.size * pictureWidth
      // Without an explicit height, the bitmap's aspect ratio sets it; for example, a 400×100
      // bitmap in a 200 px wide box gets a 50 px tall box.
      val bitmapHeight = if (cue.bitmapHeight == Cue.DIMEN_UNSET) bitmapWidth * bitmap.height / bitmap.width else cue.bitmapHeight * pictureHeight
      if (!bitmapWidth.isFinite() || !bitmapHeight.isFinite() || bitmapWidth <= 0f || bitmapHeight <= 0f) return null
      val left = x - bitmapWidth * cue.positionAnchor.anchor()
      var top = y - bitmapHeight * cue.lineAnchor.anchor()
      // Fits the bitmap inside the box without distortion; a 100×100 bitmap in a 200×100 box
      // scales by 1 and is centred with 50 px spare on each side.
      val scale = min(bitmapWidth / bitmap.width, bitmapHeight / bitmap.height)
      val drawWidth = bitmap.width * scale
      val drawHeight = bitmap.height * scale
      val drawLeft = left + (bitmapWidth - drawWidth) / 2f
      // A box whose centre lies below the picture centre puts the image at its bottom, otherwise
      // at its top.
      val flipBelowCentre = top + bitmapHeight / 2f > pictureHeight / 2f
      if (flipBelowCentre) top += bitmapHeight - drawHeight
      return PositionedBitmap(bitmap, RectF(drawLeft, top, drawLeft + drawWidth, top + drawHeight), bitmapPaint)
    }

    val text = cue.text as? Spanned ?: return null
    if (text.isEmpty()) return null
    // Without a usable cue size the text may use the full picture width.
    val maximumWidth = ((if (cue.size.isFinite() && cue.size > 0f && cue.size <= 1f) cue.size else 1f) * pictureWidth).toInt().coerceAtLeast(1)
    val authoredSize = cue.textSize.takeIf { it.isFinite() && it > 0f } ?: fallbackTextSize
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
      color = 0xffffffff.toInt()
      // For example, the fallback 0.0533 on a 1080 px picture gives about 57.6 px; the result is
      // clamped between 1 px and four picture heights.
      textSize = (authoredSize * pictureHeight).coerceIn(1f, pictureHeight * 4f)
    }
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, maximumWidth)
      .setAlignment(cue.textAlignment ?: Layout.Alignment.ALIGN_CENTER)
      .setIncludePad(false)
      .build()
    // The horizontal anchor uses the wrap width rather than the widest line, so the layout's
    // alignment places the text within that box.
    return PositionedText(layout, x - maximumWidth * cue.positionAnchor.anchor(), y - layout.height * cue.lineAnchor.anchor())
  }

  /**
   * Start and any unknown anchor type map to 0.
   */
  private fun Int.anchor() = when (this) {
    Cue.ANCHOR_TYPE_MIDDLE -> .5f
    Cue.ANCHOR_TYPE_END -> 1f
    else -> 0f
  }

  private interface PositionedCue { fun draw(canvas: Canvas) }

  private data class PositionedText(val layout: StaticLayout, val x: Float, val y: Float) : PositionedCue {
    override fun draw(canvas: Canvas) {
      val save = canvas.save()
      canvas.translate(x, y)
      layout.draw(canvas)
      canvas.restoreToCount(save)
    }
  }

  private class PositionedBitmap(private val bitmap: Bitmap, private val rect: RectF, private val paint: Paint) : PositionedCue {
    override fun draw(canvas: Canvas) { canvas.drawBitmap(bitmap, null, rect, paint) }
  }
}
