/*
 * Lets the user cycle through four corners and move the chosen corner's address back or forward by
 * one unit, saving the new layout and running an edge test right away. selected is shared by the
 * cycle button's label and both nudge actions, which read it and config at click time, so a nudge
 * applies to the corner the label names.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController
import io.github.dalranor.sunnytv.feature.ambilight.LightConfig
import io.github.dalranor.sunnytv.feature.ambilight.LightLayout

@Composable
internal fun ColumnScope.AmbilightCornerPanel(
    names: List<String>,
    config: State<LightConfig>,
    lights: AmbilightController,
    selected: MutableIntState,
    message: MutableState<String>
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Cycles 0, 1, 2, 3 and back to 0; names needs at least four entries for the label to
        // index.
        Action(
            "微调：${names[selected.intValue]}",
            "lights:corner",
            onClick = { selected.intValue = (selected.intValue + 1) % 4 }
        )
        val adjustPrevious = remember(config, lights) {
            {
            // 微调当前选中的角地址，保存后立即重新测试四边。
            val corners = config.value.layout.corners.toMutableList()
            // floorMod wraps instead of going negative: with count 60, address 0 becomes 59 rather
            // than -1.
            corners[selected.intValue] =
                Math.floorMod(corners[selected.intValue] - 1, config.value.layout.count)
            val updated = LightLayout(config.value.layout.count, corners[0], corners[1], corners[2], corners[3])
            try {
                // save runs first, so if it throws IllegalArgumentException the edge test is
                // skipped and the hint below is shown instead.
                lights.save(config.value.copy(layout = updated))
                lights.testEdges(updated)
                // Clears any earlier hint after a successful save and test.
                message.value = ""
            } catch (e: IllegalArgumentException) {
                message.value = "该位置会导致四角交叉或超过七段，请反向微调。"
            }
            }
        }
        Action("地址 −1", "lights:corner-minus", onClick = adjustPrevious)
        val adjustNext = remember(config, lights) {
            {
            // 微调当前选中的角地址，保存后立即重新测试四边。
            val corners = config.value.layout.corners.toMutableList()
            // Wraps the other way: with count 60, address 59 becomes 0.
            corners[selected.intValue] =
                Math.floorMod(corners[selected.intValue] + 1, config.value.layout.count)
            val updated = LightLayout(config.value.layout.count, corners[0], corners[1], corners[2], corners[3])
            try {
                lights.save(config.value.copy(layout = updated))
                lights.testEdges(updated)
                message.value = ""
            } catch (e: IllegalArgumentException) {
                message.value = "该位置会导致四角交叉或超过七段，请反向微调。"
            }
            }
        }
        Action("地址 +1", "lights:corner-plus", onClick = adjustNext)
    }
}
