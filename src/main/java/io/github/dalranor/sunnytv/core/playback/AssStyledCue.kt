package io.github.dalranor.sunnytv.core.playback

import android.graphics.Typeface
import android.text.Annotation
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan

import androidx.media3.common.text.Cue

/** Attaches ASS style spans and placement to cues that carry a prepared marker prefix. */
internal object AssStyledCue {

    @JvmStatic
    fun enrich(cue: Cue, prepared: AssInlineStyles.Prepared): Cue {
        val text = cue.text ?: return cue
        val marker = text.toString()
        if (!marker.startsWith(prepared.markerPrefix)) return cue

        val separator = marker.indexOf('\uE001', prepared.markerPrefix.length)
        if (separator < 0) return cue
        val prefixEnd = separator + 1

        // The key includes the separator character itself.
        val dialogue = prepared.dialogues[marker.substring(0, prefixEnd)] ?: return cue
        val actualText = marker.substring(prefixEnd)
        if (actualText != dialogue.text) {
            // Text does not match the prepared event; strip only the internal marker.
            return cue.buildUpon().setText(text.subSequence(prefixEnd, text.length)).build()
        }
        val styledText = SpannableString(actualText).apply {
            // Marks the text as carrying recognized ASS metadata.
            if (isNotEmpty()) setSpan(Annotation(ASS_MARKER, "1"), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Run offsets index into actualText, which the equality check above makes identical to
            // dialogue.text.
            dialogue.runs.forEach { run ->
                val style = run.style
                fun add(span: Any) = setSpan(span, run.start, run.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                style.font?.let { add(TypefaceSpan(it)) }
                style.color?.let { add(ForegroundColorSpan(it)) }
                style.background?.let { add(BackgroundColorSpan(it)) }
                // Outline width is stored relative to the font size, followed by its color.
                if (style.borderStyle == 1 && style.outlineWidth != null && style.outlineColor != null && style.size != null) {
                    // Example: outline width 2 at size 40 gives the annotation value 0.05,
                    // followed by the outline colour. A borderStyle other than 1 adds no outline.
                    val scale = style.outlineWidth / style.size
                    if (scale.isFinite()) {
                        add(Annotation(ASS_OUTLINE, "$scale,${style.outlineColor}"))
                    }
                }
                if (dialogue.baseSize != null && style.size != null && style.size != dialogue.baseSize) {
                    // Example: a run at size 60 in a dialogue with base size 40 gets a
                    // RelativeSizeSpan of 1.5. Runs at the base size get none.
                    val relativeSize = style.size / dialogue.baseSize
                    if (relativeSize.isFinite() && relativeSize > 0f) add(RelativeSizeSpan(relativeSize))
                }
                // Bold and italic combine into one StyleSpan, and setting both gives BOLD_ITALIC.
                val typeface = (if (style.bold) Typeface.BOLD else 0) or
                    (if (style.italic) Typeface.ITALIC else 0)
                if (typeface != 0) add(StyleSpan(typeface))
                if (style.underline) add(UnderlineSpan())
                if (style.strikeout) add(StrikethroughSpan())
            }
        }
        val builder = cue.buildUpon().setText(styledText)
        val fontSize = dialogue.baseSizeFraction?.takeIf { it.isFinite() && it > 0f }
        // The base size is a fraction of the viewport that ignores padding. A missing, zero or
        // non-finite value keeps the cue's own size.
        if (fontSize != null) builder.setTextSize(fontSize, Cue.TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING)
        dialogue.placement?.let { placement ->
            // ASS alignment is numpad-style: column from (alignment - 1) % 3,
            // row from (alignment - 1) / 3 counted from the bottom.
            val horizontal = (placement.alignment - 1) % 3
            // Example: alignment 2 gives column 1, so the text is centred with a middle position
            // anchor. Its line anchor is 2, the end anchor, so the cue's bottom sits at
            // position.y. Alignment 7 gives start anchors on both axes.
            builder
                .setTextAlignment(
                    when (horizontal) {
                        0 -> Layout.Alignment.ALIGN_NORMAL
                        1 -> Layout.Alignment.ALIGN_CENTER
                        else -> Layout.Alignment.ALIGN_OPPOSITE
                    },
                )
                .setSize(placement.width)
                .setPosition(placement.position.x)
                .setPositionAnchor(horizontal)
                .setLine(placement.position.y, Cue.LINE_TYPE_FRACTION)
                .setLineAnchor(2 - (placement.alignment - 1) / 3)
        }
        return builder.build()
    }

}
