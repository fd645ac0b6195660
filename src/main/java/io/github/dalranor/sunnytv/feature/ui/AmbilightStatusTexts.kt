/*
 * Renders read-only status lines: the status string, whether light control and screen sync are on
 * according to config, the metrics text, and a note that Bluetooth commit time is when the system
 * accepted the command, not the visible light delay.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.feature.ambilight.LightConfig

@Composable
internal fun ColumnScope.AmbilightStatusTexts(
    status: State<String>,
    config: State<LightConfig>,
    metrics: State<String>
) {
    SunnyText(status.value, color = SunnyColors.accent, fontSize = 17.sp)
    SunnyText(
        if (config.value.enabled) "灯带控制已启用" else "灯带控制已停用",
        color = SunnyColors.text,
        fontSize = 14.sp
    )
    SunnyText(
        if (config.value.sync) "画面同步已开启" else "画面同步已关闭",
        color = SunnyColors.secondary,
        fontSize = 14.sp
    )
    // metrics is shown as given, with no formatting here.
    SunnyText(metrics.value, color = SunnyColors.secondary, fontSize = 13.sp, lineHeight = 21.sp)
    SunnyText(
        "蓝牙提交耗时是系统接受指令的时间，实际灯光延迟还需肉眼或摄像测量。",
        color = SunnyColors.secondary,
        fontSize = 12.sp,
        lineHeight = 20.sp
    )
}
