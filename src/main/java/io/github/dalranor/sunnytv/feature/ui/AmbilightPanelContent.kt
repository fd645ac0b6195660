/*
 * Renders the light-strip settings inside a caller-supplied column: a brightness percentage,
 * preset swatches in a wrapping row, a vivid-colour switch and a static note. Every value is read
 * from the shared config state. Each change goes back through the controller as a modified copy of
 * that config rather than by mutating it.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController
import io.github.dalranor.sunnytv.feature.ambilight.LightConfig

internal class AmbilightPanelContent(
    private val lights: AmbilightController,
    private val config: State<LightConfig>,
) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        // Integer math truncates, so a brightness of 128 shows as 12800 / 255 = 50%.
        SunnyText("灯带亮度：${config.value.brightness * 100 / 255}%", fontSize = 17.sp, color = SunnyColors.text)

        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PresetSwatches(
                lights = lights,
                config = config,
            )
        }
        SettingsSwitchRow(
            id = "lights:vivid",
            title = "色彩增强",
            description = "关闭时保持自然灯色",
            checked = config.value.vivid,
            onClick = {
                lights.save(config.value.copy(vivid = !config.value.vivid))
            },
        )
        SunnyText("白色负载保护：高负载颜色会自动降低输出，保留色相。", color = SunnyColors.secondary, fontSize = 13.sp, lineHeight = 21.sp)
    }
}
