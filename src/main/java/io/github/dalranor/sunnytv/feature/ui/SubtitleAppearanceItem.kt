/*
 * Shows the subtitle appearance panel: a live preview built from the current settings, then one
 * row per setting (font, size, edge, position, background). Each row shows the label for the
 * current value, and a click only stores that row's key string in chooser.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.core.model.SubtitleAppearance
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.player.SubtitleStylePreview

import kotlin.ranges.coerceIn

// 字幕外观
// ─────────────────────────────────────────────────────────────────────

internal class SubtitleAppearanceItem(
    private val model: AppModel,
    private val chooser: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(Modifier.fillMaxWidth().sunnyPanel(18.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle("字幕外观", "普通字幕实时预览；ASS/SSA 保留文件样式")
            // 实时预览：按当前设置实时渲染。
            SubtitleStylePreview(model.settings, model.settings.darkTheme, Modifier.fillMaxWidth().height(200.dp).clip(sunnyShape(12.dp)))
            SettingChoiceRow("字幕字体", fontChoiceLabel(model.settings.subtitleFontChoice, model.settings.customFontName)) { chooser.value = "subtitle-font" }
            // The level is clamped to 0..4 only for the name lookup, so a stored level of 7 shows
            // the name at index 4, while scale() still gets the raw level; the factor prints with
            // two decimals.
            SettingChoiceRow(
                "字幕大小",
                "${SubtitleAppearance.scaleNames[model.settings.subtitleScaleLevel.coerceIn(0, 4)]} · ${"%.2f".format(SubtitleAppearance.scale(model.settings.subtitleScaleLevel))}x",
            ) { chooser.value = "subtitle-scale" }
            // Edges, positions and backgrounds are lists of pairs: the first item is matched
            // against the stored setting and the second is shown; with no match the row shows a
            // fixed fallback label.
            SettingChoiceRow("描边", SubtitleAppearance.edges.firstOrNull { it.first == model.settings.subtitleEdge }?.second ?: "描边") { chooser.value = "subtitle-edge" }
            SettingChoiceRow("位置", SubtitleAppearance.positions.firstOrNull { it.first == model.settings.subtitlePosition }?.second ?: "标准（底部）") { chooser.value = "subtitle-position" }
            SettingChoiceRow("背景", SubtitleAppearance.backgrounds.firstOrNull { it.first == model.settings.subtitleBackground }?.second ?: "半透明黑") { chooser.value = "subtitle-bg" }
        }
    }
}
