/*
 * Builds the fixed-colour section: a palette toggle, preset buttons, a hex text field and an apply
 * button. The field's text lives in the shared colour state. The apply button validates and parses
 * it, saves it into a copy of the config and then calls fixed(), reporting errors through the
 * shared message state.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController
import io.github.dalranor.sunnytv.feature.ambilight.LightConfig

internal class ColorInputContent(
    private val colorState: MutableState<String>,
    private val lights: AmbilightController,
    private val config: State<LightConfig>,
    private val paletteState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        SunnyText("停止播放时使用固定颜色。可打开色板实时预览，也可输入六位颜色值。", color = SunnyColors.secondary, fontSize = 13.sp, lineHeight = 21.sp)
        Action(
            text = "打开色板",
            id = "lights:palette",
            icon = "palette",
            dense = true,
            onClick = { paletteState.value = true },
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The preset row is a class instance, so it is constructed first and then invoked with
            // this row's scope.
            ColorPresetRow(
                lights = lights,
                config = config,
            )(this)
        }
        Field(
            label = "自定义颜色（六位 RRGGBB）",
            value = colorState.value,
            onValueChange = {
                colorState.value = it.filter { character -> character.isDigit() || character.lowercaseChar() in 'a'..'f' }.take(6)
            },
            modifier = Modifier.fillMaxWidth(),
            testTag = "lights:color-input",
        )
        Action(
            text = "应用固定颜色",
            id = "lights:apply-color",
            dense = true,
            onClick = {
                if (colorState.value.length == 6) {
                    lights.save(config.value.copy(fixedColor = colorState.value.toInt(16)))
                    lights.fixed()
                    // Clears any earlier error after a successful apply.
                    messageState.value = ""
                } else {
                    messageState.value = "请输入六位颜色，例如 FF4D05。"
                }
            },
        )
    }
}
