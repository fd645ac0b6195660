/*
 * Renders the font-size settings section: a title naming the current level, then one equal-width
 * tile per entry in Presentation.uiScaleNames. Picking a tile saves a copy of the settings with
 * that level. Key events go first to FontSizeKeyHandler, which gets the list state, coroutine
 * scope, motion tokens and font-choice focus requester.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.core.model.Presentation
import io.github.dalranor.sunnytv.feature.AppModel

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.FontSizeList(
    settingsList: LazyListState,
    coroutine: CoroutineScope,
    motion: MotionTokens,
    fontChoiceFocus: FocusRequester,
    model: AppModel,
) {
    val sizeLevel = model.settings.fontScaleLevel
    // onPreviewKeyEvent runs the handler before the tiles inside see the key, so the handler can
    // consume it.
    Column(
        modifier = Modifier.onPreviewKeyEvent(
            FontSizeKeyHandler(settingsList = settingsList, coroutine = coroutine, motion = motion, fontChoiceFocus = fontChoiceFocus),
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The clamp keeps the title index in range. A stored level of 7 shows the name at index 4,
        // and -1 shows index 0.
        SectionTitle("字体大小", Presentation.uiScaleNames[sizeLevel.coerceIn(0, 4)])
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A tile is selected only when its index equals the unclamped stored level, so an
            // out-of-range level selects no tile.
            Presentation.uiScaleNames.forEachIndexed { level, name ->
                FocusTile(
                    id = "font-size:$level",
                    selected = sizeLevel == level,
                    onClick = { model.saveSettings(model.settings.copy(fontScaleLevel = level)) },
                    modifier = Modifier.weight(1f),
                ) {
                    FontTileLabel(name)
                }
            }
        }
    }
}
