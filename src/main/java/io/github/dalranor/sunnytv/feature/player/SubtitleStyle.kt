package io.github.dalranor.sunnytv.feature.player

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.SubtitleAppearance
import io.github.dalranor.sunnytv.core.storage.FontStore

/**
 * The subtitle typeface the settings name: the imported font for "custom" (null when it is gone
 * or unreadable), the system's for anything else. Reads a file, so call it off the main thread.
 */
fun subtitleTypeface(context: Context, settings: AppSettings): Typeface? =
    if (settings.subtitleFontChoice != "custom") null
    else FontStore.file(context, settings.customFontFile)?.let { runCatching { Typeface.createFromFile(it) }.getOrNull() }

/**
 * Styles plain (non-ASS) subtitles by the settings: text size, edge, background and height above
 * the bottom, drawn in [ink] with a black edge. The theme's [accent] is handed in by the callers
 * but plain subtitles do not use it.
 */
fun applySubtitleAppearance(view: SubtitleView, settings: AppSettings, ink: Int, accent: Int, typeface: Typeface?) {
    val edge = when (settings.subtitleEdge) {
        "shadow" -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
        "none" -> CaptionStyleCompat.EDGE_TYPE_NONE
        else -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
    }
    val background = when (settings.subtitleBackground) {
        "solid" -> Color.BLACK
        "none" -> Color.TRANSPARENT
        else -> 0x80000000.toInt()
    }
    view.setStyle(CaptionStyleCompat(ink, background, Color.TRANSPARENT, edge, Color.BLACK, typeface))
    view.setApplyEmbeddedFontSizes(false)
    view.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * SubtitleAppearance.scale(settings.subtitleScaleLevel))
    view.setBottomPaddingFraction(
        when (settings.subtitlePosition) {
            "raised" -> 0.16f
            "high" -> 0.26f
            else -> SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION
        },
    )
}
