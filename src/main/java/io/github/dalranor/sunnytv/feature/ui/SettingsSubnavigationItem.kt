/*
 * Renders one section tile of the settings sub-navigation row inside a lazy list and wires its
 * focus and input. invoke picks the section by index, attaches that section's focus requester when
 * the map has one, and applies focus rules built from the section's position and the focus
 * targets. Preview key events go through the bridge, and clicks report the section back through
 * onSelect. Highlighting comes only from comparing the section with the selected value passed in
 * by the parent.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 单个分组 Tile；选中状态由父级传入，方向键经由 [bridge] 转移焦点。 */
internal class SettingsSubnavigationItem(
    private val items: List<String>,
    private val requesters: Map<String, FocusRequester>,
    private val sections: List<String>,
    private val targets: SettingsFocusTargets,
    private val bridge: NavigationBridge,
    private val selected: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items decides which section this slot shows, while edge detection for focus uses the
        // separate sections list.
        val section = items[index]
        // The tile id is namespaced by section, and the selected flag is recomputed on every
        // composition from the parent's selected value.
        FocusTile(
            "settings:section:$section",
            Modifier
                .then(requesters[section]?.let { Modifier.focusRequester(it) } ?: Modifier)
                .focusProperties(
                    remember(section, sections, targets) {
                        // Remembered on section, sections and targets, so the focus rules are
                        // rebuilt only when one of them changes. With sections [A, B, C], A
                        // cancels left and C cancels right. A section missing from sections gets
                        // index -1 and cancels neither, unless sections is empty, where lastIndex
                        // is also -1 and right is cancelled. Down is set only when firstEntryFor
                        // returns a requester.
                        settingsSubnavigationSectionOrder(section, sections, targets)
                    },
                )
                .onPreviewKeyEvent(remember(bridge) { settingsSubnavigationKeys(bridge) }),
            section == selected,
            onClick = remember(onSelect, section) { settingsSubnavigationSelect(onSelect, section) },
        ) { SettingsSubnavigationTileLabel(section, selected) }
    }
}

/** 定义同一组内的焦点方向。 */
private fun settingsSubnavigationSectionOrder(
    section: String,
    sections: List<String>,
    targets: SettingsFocusTargets,
): FocusProperties.() -> Unit = {
    val index = sections.indexOf(section)
    if (index == 0) left = FocusRequester.Cancel
    if (index == sections.lastIndex) right = FocusRequester.Cancel
    up = targets.topChipFor(section)
    targets.firstEntryFor(section)?.let { down = it }
}

/** 点击时切换到该分组。 */
private fun settingsSubnavigationSelect(
    onSelect: (String) -> Unit,
    section: String,
): () -> Unit = { onSelect(section) }

/** 选中项用文字强调而不只依赖背景。 */
@Composable
private fun SettingsSubnavigationTileLabel(
    section: String,
    selected: String,
) {
    // Selection is shown by both colour and weight: the selected section is white and bold, and
    // the others are secondary and medium.
    Text(
        section, modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
        color = if (section == selected) Color.White else SunnyColors.secondary,
        fontWeight = if (section == selected) FontWeight.Bold else FontWeight.Medium,
        fontSize = 13.sp, maxLines = 1,
    )
}
