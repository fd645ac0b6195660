/*
 * Shows a settings panel for the top navigation button size, with a percentage readout, a slider
 * and its range labels. The shown value comes from the app model's mainButtonScale as passed
 * through Presentation.navigationSize. While the slider moves, each value is saved with false as
 * the second argument. When it finishes, the current settings are saved again with the default
 * call.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.Presentation
import kotlin.math.roundToInt

@Composable
fun NavigationSizeControl() {
    val model = LocalAppModel.current
    // The readout and slider use this derived value, not the raw setting, so the two can differ.
    val value = Presentation.navigationSize(model.settings.mainButtonScale)
    // For example, 1.05 times 100 rounds to 105 and is shown as "105%".
    val valueText = "${(value * 100).roundToInt()}%"
    Column(
        Modifier.fillMaxWidth().sunnyPanel(18.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SunnyText("顶部按钮大小", Modifier.weight(1f), color = SunnyColors.text, fontSize = 16.sp)
            SunnyText(valueText, color = SunnyColors.accent, fontSize = 20.sp)
        }
        SunnyText("独立于页面 UI 大小，底部主按钮也使用此设置", color = SunnyColors.secondary, fontSize = 12.sp)
        val touchFirst = LocalTouchFirst.current
        // Slider runs from 80% to 140% in 5% steps; changes are applied live and persisted when finished.
        SettingsValueSlider(
            value,
            true,
            touchFirst,
            0.8f,
            1.4f,
            0.05f,
            "navigation:size-slider",
            "顶部按钮大小",
            valueText,
            { next: Float ->
                model.saveSettings(model.settings.copy(mainButtonScale = next), false)
            },
            { model.saveSettings(model.settings) },
        )
        // These labels are plain text and must be edited by hand if the slider's 0.8 to 1.4 range
        // or 0.05 step changes.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            SunnyText("80%", color = SunnyColors.secondary, fontSize = 11.sp)
            SunnyText("左右键调节 5%", color = SunnyColors.secondary, fontSize = 11.sp)
            SunnyText("140%", color = SunnyColors.secondary, fontSize = 11.sp)
        }
    }
}
