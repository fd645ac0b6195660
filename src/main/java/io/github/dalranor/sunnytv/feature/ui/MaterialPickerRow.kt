/*
 * Lays out one row of the material picker, giving each card an equal share of the width, its own
 * focus requester and a click that saves that material into settings.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.core.model.AppearanceMaterial
import io.github.dalranor.sunnytv.feature.AppModel

/// 材质网格的一行:每行最多两张 [MaterialPreviewCard],焦点按 rowIndex * 2 + 列 取。
@Composable
internal fun MaterialPickerRow(
    pair: List<AppearanceMaterial>,
    rowIndex: Int,
    model: AppModel,
    materialFocus: List<FocusRequester>,
) {
    // A lone card in the last row takes the full width, since weight(1f) splits space only among
    // the cards present.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Focus index is rowIndex * 2 + col, so row 1's second card uses index 3; materialFocus
        // must hold at least rowIndex * 2 + pair.size requesters.
        pair.forEachIndexed { col, option ->
            MaterialPreviewCard(
                spec = option,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(materialFocus[rowIndex * 2 + col]),
                onSelect = {
                    model.saveSettings(model.settings.copy(appearanceMaterial = option.id))
                },
            )
        }
    }
}
