/*
 * Draws a full-width row of icon-theme tiles, one for each entry in IconThemePolicy.all, plus a
 * player preview wrapper. The grid holds one remembered pixel value, the widest label any tile has
 * reported. Each tile reports its measured label width through a callback, and the grid only ever
 * raises the stored value. It passes that value back to every tile as Dp, so all labels share one
 * width. A click reports the tile's spec id through onSelect.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.LocalTextStyle
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.IconThemePolicy
import io.github.dalranor.sunnytv.core.model.IconThemeSpec

/**
 * Sixteen key-to-label pairs; each key is a short token and each label is raw text, not passed
 * through uiText here.
 */
internal val iconThemeGallery = listOf(
    "home" to "首页", "library" to "媒体来源", "tv" to "电视", "search" to "搜索",
    "settings" to "设置", "palette" to "外观", "speed" to "性能", "play" to "播放",
    "light" to "灯带", "stats" to "设备诊断", "info" to "关于", "cloud" to "云盘",
    "subtitle" to "字幕", "audio" to "音轨", "heart" to "收藏", "sort" to "排序",
)

@Composable
fun IconThemePickerGrid(selectedTheme: String, comfortable: Boolean = false, onSelect: (String) -> Unit) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        val configuration = LocalConfiguration.current
        val language = configuration.locales.toLanguageTags()
        val uiLanguage = LocalUiLanguage.current
        val textStyle = LocalTextStyle.current
        // Widest label reported by any tile; reset whenever layout-affecting inputs change.
        val measuredLabelWidth = remember(
            maxWidth,
            density.density,
            density.fontScale,
            comfortable,
            language,
            uiLanguage,
            textStyle,
        ) { mutableIntStateOf(0) }
        // Starts at 0.dp until a tile reports; that state write recomposes the grid. For example,
        // reports of 90, 120 and 110 px settle on 120, which is 60.dp at density 2.
        val tileLabelWidth = with(density) { measuredLabelWidth.intValue.toDp() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("icon-theme:grid"),
            horizontalArrangement = Arrangement.spacedBy(if (comfortable) 12.dp else 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every tile gets weight(1f), so all tiles take equal shares of the width. A tile is
            // selected when the normalized selectedTheme equals its id. Because the callback only
            // raises the maximum, a label that shrinks keeps the larger width until a remember key
            // changes.
            IconThemePolicy.all.forEach { spec ->
                IconThemeChoice(
                    theme = spec,
                    selected = IconThemePolicy.normalize(selectedTheme) == spec.id,
                    modifier = Modifier.weight(1f),
                    comfortable = comfortable,
                    labelWidth = tileLabelWidth,
                    onLabelWidthChanged = { measured ->
                        if (measured > measuredLabelWidth.intValue) measuredLabelWidth.intValue = measured
                    },
                ) { onSelect(spec.id) }
            }
        }
    }
}

@Composable
fun IconThemeChoice(
    theme: IconThemeSpec,
    selected: Boolean,
    modifier: Modifier = Modifier,
    comfortable: Boolean = false,
    labelWidth: Dp = 0.dp,
    onLabelWidthChanged: (Int) -> Unit = {},
    onClick: () -> Unit,
) {
    // Joins the localized title with one of two localized suffixes, chosen by whether the tile is
    // selected.
    val description = uiText(theme.title) + uiText(if (selected) "，当前主题" else "，选择此主题")
    FocusTile(
        id = "icon-theme:${theme.id}",
        modifier = modifier.fillMaxWidth().semantics {
            this.selected = selected
            contentDescription = description
        },
        selected = selected,
        shape = sunnyShape(18.dp),
        onClick = onClick,
        content = { IconThemeChoiceContent(theme, comfortable, selected, labelWidth, onLabelWidthChanged) },
    )
}

@Composable
fun PlayerIconThemePreview(settings: AppSettings, comfortable: Boolean = false) {
    // Local preview state that starts false and is toggled only by the content's callback; it is
    // not written back to settings.
    var selected by remember { mutableStateOf(false) }
    SunnyTheme(settings = settings.copy(previewMode = true)) { PlayerIconThemePreviewContent(comfortable, selected, { selected = it }) }
}
