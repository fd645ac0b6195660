/*
 * Finds cues that carry the ASS marker annotation and rewrites their text so each word is drawn
 * with its own horizontal scale and outline. authoredAssCues returns all other cues as they are.
 * For marked cues it strips relative size spans from a copy, then walks the original text in runs
 * bounded by character or annotation span changes, and wraps each word of a run in an AssWordSpan.
 */
package io.github.dalranor.sunnytv.feature.player

import android.graphics.Color
import android.text.Annotation
import android.text.SpannableString
import android.text.Spanned
import android.text.style.CharacterStyle
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ScaleXSpan
import androidx.media3.common.text.Cue
import java.text.BreakIterator
import java.util.Locale

internal const val AUTHORED_ASS_VIEW_TAG = "authored-ass-subtitles"

internal fun isAuthoredAss(cue: Cue): Boolean = (cue.text as? Spanned)?.let { text ->
    text.getSpans(0, text.length, Annotation::class.java).any {
        it.key == "sunnytv.ass" && it.value == "1"
    }
} == true

internal fun authoredAssCues(cues: List<Cue>): List<Cue> = cues.map { cue ->
    val text = cue.text as? Spanned
    if (text == null || !isAuthoredAss(cue)) return@map cue
    val editable = SpannableString(text)
    editable.getSpans(0, editable.length, RelativeSizeSpan::class.java).forEach(editable::removeSpan)
    var index = 0
    while (index < editable.length) {
        val end = minOf(
            text.nextSpanTransition(index, text.length, CharacterStyle::class.java),
            text.nextSpanTransition(index, text.length, Annotation::class.java),
        )
        // Size spans are read from the original text, because the copy has had them removed.
        // Example: spans of 1.5 and 0.8 give a horizontal scale of 1.2, and a non-finite or
        // non-positive product falls back to 1.
        val xScale = text.getSpans(index, end, RelativeSizeSpan::class.java)
            .fold(1f) { scale, span -> scale * span.sizeChange }.let {
                if (it.isFinite() && it > 0f) it else 1f
            }
        // The run's last outline annotation is read as width,color. A missing or bad width gives
        // 0, and a missing or bad color gives black.
        val outline = text.getSpans(index, end, Annotation::class.java)
            .lastOrNull { it.key == "sunnytv.ass.outline" }?.value?.split(',', limit = 2)
        val outlineWidth = outline?.getOrNull(0)?.toFloatOrNull()?.takeIf {
            it.isFinite() && it >= 0f
        } ?: 0f
        val outlineColor = outline?.getOrNull(1)?.toIntOrNull() ?: Color.BLACK
        // Only spans that do not change text metrics are passed to the word span for drawing.
        val paints = text.getSpans(index, end, CharacterStyle::class.java)
            .filterNot { it is MetricAffectingSpan }.toTypedArray()
        val words = BreakIterator.getLineInstance(Locale.ROOT)
        val part = editable.subSequence(index, end).toString()
        words.setText(part)
        var start = words.first()
        // Line-break segments keep trailing spaces, which are trimmed off the word. For "Hi there"
        // the words cover 0..2 and 3..8, and the space at 2..3 only gets a ScaleXSpan.
        var stop = words.next()
        while (stop != BreakIterator.DONE) {
            var trimmed = stop
            while (trimmed > start && part[trimmed - 1].isWhitespace()) trimmed--
            if (trimmed > start) {
                editable.setSpan(
                    AssWordSpan(xScale, outlineWidth, outlineColor, paints),
                    index + start,
                    index + trimmed,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            if (trimmed < stop && xScale != 1f) {
                editable.setSpan(ScaleXSpan(xScale), index + trimmed, index + stop,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            start = stop
            stop = words.next()
        }
        index = end
    }
    cue.buildUpon().setText(editable).build()
}
