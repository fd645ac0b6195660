/*
 * Draws a grid of colour swatches for a focus-driven screen, with single-colour themes in one
 * group and multi-colour themes below. CompactColorPicker works out how many 44dp buttons fit in a
 * row and splits each group into rows. It then gives every swatch explicit left, right, up and
 * down focus targets using the swatches' FocusRequesters. ColorPoint draws one swatch, registers
 * its requester with the navigation bridge under its tag, and writes that tag to the model's focus
 * memory when focused. When the page becomes active it restores focus to that tag, and it passes
 * focus changes up so the title can preview the focused colour's name.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.AppearanceColor
import io.github.dalranor.sunnytv.core.model.MonoColor

import kotlinx.coroutines.delay

@Composable
fun CompactColorPicker(
    colors: List<AppearanceColor>,
    selected: AppearanceColor,
    dark: Boolean,
    onSelect: (AppearanceColor) -> Unit
) {
    // One requester per colour, indexed by position in colors and reached through
    // IndexedValue.index. The list is keyed on size only, so a different list of the same length
    // keeps the same requesters.
    val requesters = remember(colors.size) { List(colors.size) { FocusRequester() } }
    // A swatch clears this only if it still holds that swatch's own name. A blur arriving after
    // another swatch has gained focus therefore does not erase the newer name.
    var focusedName by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Browsing text is added only while focus rests on a swatch other than the selected one.
        val previewName = focusedName?.takeIf { it != selected.name }
        SectionTitle("主题", "当前：${selected.name}${previewName?.let { " · 浏览：$it" }.orEmpty()}")
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val gap = 4.dp
            val buttonSize = 44.dp
            // Adding one gap to the width counts the gap the last button does not need. With a
            // maxWidth of 300dp, (300+4)/(44+4) = 6.33, which gives 6 columns; very narrow widths
            // still get 1.
            val columns = ((maxWidth + gap) / (buttonSize + gap)).toInt().coerceAtLeast(1)
            // withIndex keeps each colour's index in colors, so requesters and tags match
            // positions in the full list rather than within a group.
            val groups = listOf(
                colors.withIndex().filterNot { it.value.multi },
                colors.withIndex().filter { it.value.multi }
            )
            // allRows joins both groups' rows in order, so up and down can cross from the last
            // single-colour row into the first multi-colour row.
            val rowsByGroup = groups.map { group -> group.chunked(columns) }
            val allRows = rowsByGroup.flatten()

            Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Counts rows from earlier groups so rowIndex matches positions in allRows. For
                // example, 14 single colours at 6 columns make 3 rows, so the first multi-colour
                // row gets rowIndex 3.
                var rowOffset = 0
                groups.forEachIndexed { groupIndex, group ->
                    val rows = group.chunked(columns)
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        SunnyText(
                            text = if (groupIndex == 0) "单色 · 主色决定强调与选中" else "多色 · 主色 / 辅色 / 点缀",
                            color = SunnyColors.secondary,
                            fontSize = 12.sp,
                            modifier = Modifier.testTag(
                                if (groupIndex == 0) "appearance:single-colors" else "appearance:multi-colors"
                            )
                        )
                        rows.forEachIndexed { localRowIndex, row ->
                            // Index of this row across all groups, used for up/down focus navigation
                            val rowIndex = rowOffset + localRowIndex
                            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                                row.forEachIndexed { columnIndex, indexedColor ->
                                    val color = indexedColor.value
                                    ColorPoint(
                                        color = color,
                                        dark = dark,
                                        selected = selected.id == indexedColor.value.id,
                                        requester = requesters[indexedColor.index],
                                        modifier = Modifier.focusProperties {
                                            // Left and right stay within the row. At either end,
                                            // Default leaves the move to the framework's own
                                            // search.
                                            left = row.getOrNull(columnIndex - 1)?.let { requesters[it.index] } ?: FocusRequester.Default
                                            right = row.getOrNull(columnIndex + 1)?.let { requesters[it.index] } ?: FocusRequester.Default
                                            // The column is clamped to the target row's last item.
                                            // Moving up or down from column 5 into a row of 2
                                            // lands on column 1.
                                            up = allRows.getOrNull(rowIndex - 1)?.let { previous ->
                                                requesters[previous[columnIndex.coerceAtMost(previous.lastIndex)].index]
                                            } ?: FocusRequester.Default
                                            down = allRows.getOrNull(rowIndex + 1)?.let { next ->
                                                requesters[next[columnIndex.coerceAtMost(next.lastIndex)].index]
                                            } ?: FocusRequester.Default
                                        },
                                        tag = "accent:${indexedColor.index}",
                                        onFocus = { focused ->
                                            if (focused) focusedName = indexedColor.value.name
                                            else if (focusedName == indexedColor.value.name) focusedName = null
                                        }
                                    ) { onSelect(indexedColor.value) }
                                }
                            }
                        }
                    }
                    rowOffset += rows.size
                }
            }
        }
    }
}

@Composable
private fun ColorPoint(
    color: AppearanceColor,
    dark: Boolean,
    selected: Boolean,
    requester: FocusRequester,
    modifier: Modifier = Modifier,
    tag: String,
    onFocus: (Boolean) -> Unit,
    onSelect: () -> Unit
) {
    val model = LocalAppModel.current
    val pageKey = LocalPageKey.current
    val pageActive = LocalPageActive.current
    val navigation = LocalNavigationBridge.current
    var focused by remember { mutableStateOf(false) }
    // The dispose step removes the entry only if it still holds this requester, so a newer swatch
    // registered under the same tag is left in place.
    DisposableEffect(navigation, tag, requester) {
        navigation?.content?.put(tag, requester)
        onDispose { if (navigation?.content?.get(tag) === requester) navigation?.content?.remove(tag) }
    }
    // Runs again whenever pageActive changes. Focus memory is checked again after the 45ms wait,
    // because focus may have moved elsewhere in the meantime. runCatching swallows any failure
    // from requestFocus.
    LaunchedEffect(pageKey, tag, pageActive) {
        if (pageActive && model.focusMemory[pageKey] == tag) {
            delay(45)
            if (model.focusMemory[pageKey] == tag) runCatching { requester.requestFocus() }
        }
    }

    // The first of the three colours is the main one, used for the fill, the outer selection ring
    // and the icon contrast.
    val hex = if (dark) listOf(color.dark, color.dark2, color.dark3) else listOf(color.light, color.light2, color.light3)
    val swatches = hex.map { Color(it) }
    val preview = if (color.multi) {
        // Repeating the first colour at the end closes the sweep, so there is no hard edge where
        // the gradient starts.
        Brush.sweepGradient(swatches + swatches.first())
    } else {
        // Single colours fade vertically from the main colour to that colour mixed with white by
        // mixSrgb at 0.16.
        Brush.verticalGradient(listOf(swatches.first(), mixSrgb(swatches.first(), Color.White, 0.16f)))
    }
    val border = SunnyColors.text
    val surface = SunnyColors.surface
    Box(
        modifier
            .size(44.dp)
            .testTag(tag)
            .focusRequester(requester)
            .focusProperties { canFocus = pageActive }
            .onFocusChanged {
                focused = it.isFocused
                // Focus memory is written only while the page is active. onFocus gets false on an
                // inactive page, so the title preview clears there.
                if (it.isFocused && pageActive) model.focusMemory[pageKey] = tag
                onFocus(it.isFocused && pageActive)
            }
            .semantics(mergeDescendants = false) {
                // The "custom" entry is described as opening a palette. Other entries name their
                // group and colour.
                contentDescription = if (color.id == "custom") "自定义颜色，打开调色盘" else "${if (color.multi) "多色" else "单色"}，${color.name}"
            }
            .selectable(selected = selected, enabled = pageActive, role = Role.RadioButton, onClick = onSelect),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The radii step outward: fill 16dp, selection rings 18dp and 19dp, focus ring 21dp.
            // The focus ring's 2dp stroke reaches 22dp, which is half of the 44dp box.
            drawCircle(preview, radius = 16.dp.toPx())
            if (selected) {
                drawCircle(
                    color = surface,
                    radius = 18.dp.toPx(),
                    style = Stroke(width = 2.dp.toPx())
                )
                drawCircle(
                    color = swatches.first(),
                    radius = 19.dp.toPx(),
                    style = Stroke(width = 1.7.dp.toPx())
                )
            }
            if (focused) {
                drawCircle(
                    color = border,
                    radius = 21.dp.toPx(),
                    style = Stroke(width = 2.dp.toPx())
                )
            }
        }
        if (color.id == "custom") {
            // Luminance of the main colour above 0.45 gives a black icon; anything else gives
            // white.
            val pickerIcon = if (MonoColor.luminance(hex.first()) > 0.45) Color.Black else Color.White
            LineIcon("palette", pickerIcon, Modifier.size(16.dp), false, pickerIcon)
        }
    }
}
