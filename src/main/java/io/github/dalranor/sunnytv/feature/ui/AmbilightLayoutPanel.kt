/*
 * Summarises the saved layout, with its unit count, each corner's address and the four edge
 * lengths, and offers buttons to drop the connection and to toggle calibration mode, both of which
 * clear message.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController
import io.github.dalranor.sunnytv.feature.ambilight.LightConfig

@Composable
internal fun ColumnScope.AmbilightLayoutPanel(
    names: List<String>,
    config: State<LightConfig>,
    connected: State<Boolean>,
    lights: AmbilightController,
    calibration: MutableState<Boolean>,
    message: MutableState<String>
) {
    val count = config.value.layout.count
    // zip pairs each name with a corner and stops at the shorter list; addresses print one-based,
    // so stored corner 0 shows as 1, and lengths are joined in top, right, bottom, left order as
    // the label states.
    SunnyText(
        "已带入此次保存的 $count 个控制单元。每单元可能对应一小组灯珠。\n" +
            names.zip(config.value.layout.corners).joinToString(" · ") { "${it.first} ${it.second + 1}" } +
            "\n上 / 右 / 下 / 左：${config.value.layout.lengths().joinToString(" / ")}",
        color = SunnyColors.secondary,
        fontSize = 14.sp,
        lineHeight = 22.sp
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Both labels run the same action: disconnect, leave calibration and clear the message.
        Action(
            if (connected.value) "断开" else "重设",
            "lights:disconnect",
            onClick = {
                lights.disconnect()
                calibration.value = false
                message.value = ""
            }
        )
        Action(
            if (calibration.value) "停止校准" else "校准",
            "lights:calibrate",
            onClick = { calibration.value = !calibration.value; message.value = "" }
        )
    }
    SunnyText(
        "四边测试：上红、右绿、下蓝、左黄。可选择一个角微调边界。",
        color = SunnyColors.secondary,
        fontSize = 13.sp,
        lineHeight = 21.sp
    )
}
