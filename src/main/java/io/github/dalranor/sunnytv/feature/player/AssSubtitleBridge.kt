/*
 * Lets a PlayerView show either its own subtitle view or an AuthoredAssView stacked just above
 * that view's container, and chooses between them for each cue list. appearance styles the native
 * view and sizes the ASS fallback text from the same scale level.
 */
package io.github.dalranor.sunnytv.feature.player

import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.text.Cue
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.SubtitleAppearance

internal class AssSubtitleBridge(view: PlayerView) {
    private val original = view.subtitleView // 原生字幕视图，非ASS字幕时使用。
    private val authored = AuthoredAssView(view.context)
    private var last: List<Cue>? = null

    init {
        // 把ASS视图叠放在原生字幕容器之上。
        if (original != null) view.indexOfChild(original.parent as? View).takeIf { it >= 0 }?.let {
            view.addView(authored, it + 1, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
    }

    fun appearance(
        settings: AppSettings,
        ink: Int,
        accent: Int,
        typeface: Typeface?,
    ) {
        original?.let { applySubtitleAppearance(it, settings, ink, accent, typeface) }
        authored.setFallbackTextSize(
            SubtitleAppearance.scale(settings.subtitleScaleLevel) * 0.0533f
        )
    }

    fun picture(bounds: VideoBounds?) = authored.setPicture(bounds)

    fun cues(cues: List<Cue>) {
        // The same list instance means nothing has changed, so visibility and cues are not
        // reapplied.
        if (last === cues) return
        last = cues
        // Every cue must be a bitmap or authored ASS text with a set position and a fractional
        // line. A single plain cue sends the whole list to the native view.
        val use = authored.parent != null && cues.isNotEmpty() && cues.all { cue ->
            (cue.bitmap != null || isAuthoredAss(cue)) &&
                cue.position != Cue.DIMEN_UNSET &&
                cue.lineType == Cue.LINE_TYPE_FRACTION &&
                cue.line != Cue.DIMEN_UNSET
        }
        // ASS视图显示时隐藏原生字幕，避免重复渲染。
        original?.visibility = if (use) View.INVISIBLE else View.VISIBLE
        authored.visibility = if (use) View.VISIBLE else View.GONE
        authored.setCues(if (use) cues else emptyList())
    }
}
