/*
 * Shows four named preset colours as compact buttons. Clicking one saves it as the fixed colour in
 * a config copy and then calls fixed().
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController
import io.github.dalranor.sunnytv.feature.ambilight.LightConfig

internal class ColorPresetRow(
    private val lights: AmbilightController,
    private val config: State<LightConfig>,
) {
    @Composable
    operator fun invoke(flow: FlowRowScope) {
        listOf("暖橙" to 0xFF4D05, "暖白" to 0xFFBD78, "冷白" to 0xB8D4FF, "蓝色" to 0x2050FF).forEach { (name, color) ->
            Action(
                text = name,
                id = "lights:color:$name",
                selected = config.value.fixedColor == color,
                dense = true,
                onClick = {
                    lights.save(config.value.copy(fixedColor = color))
                    lights.fixed()
                },
            )
        }
    }
}
