/*
 * Renders the ambilight block of the settings column: a title, the live status line, a wrapping
 * row of action buttons, an on/off switch and two help notes. The panel reads config, status and
 * connected through Compose State, so it redraws when any of them changes. Scanning and switching
 * the lights on both go through connect, which receives the permission launcher and the config
 * state. Every button and the switch call into the shared AmbilightController.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController
import io.github.dalranor.sunnytv.feature.ambilight.LightConfig

/**
 * Implements the column content lambda as a class, so the states it reads and the controller are
 * passed in once through the constructor.
 */
private class AmbilightPanelContent(
    private val config: State<LightConfig>,
    private val lights: AmbilightController,
    private val permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val status: State<String>,
    private val connected: State<Boolean>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope
    ) {
        SunnyText(text = "SP658E · 蓝牙灯带", color = SunnyColors.text, fontSize = 17.sp)
        // Shows whatever status text the controller last published.
        SunnyText(status.value, color = SunnyColors.accent, fontSize = 15.sp)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            SettingsAction("扫描并连接") { connect(lights, permissions, config) }
            // Previews a copy of the config with maxStrength set to 70, so the held config state
            // is left as it is.
            SettingsAction("预览灯带") { lights.preview(config.value.copy(maxStrength = 70)) }
            // Pause, resume and factory reset are enabled only while connected.
            SettingsAction("暂停当前效果", enabled = connected.value) { lights.markPaused() }
            SettingsAction(
                "继续动画效果", enabled = connected.value, primary = true
            ) { lights.markResumed() }
            // Danger styling marks the reset; the bound reference calls factoryReset directly.
            SettingsAction(
                "恢复出厂", enabled = connected.value, danger = true, onClick = lights::factoryReset
            )
        }
        // Turning the switch off only saves the disabled config; turning it on goes through the connect flow.
        SettingsSwitchRow(
            key = "lights:enable",
            title = "灯带控制",
            subtitle = "启用后连接已配置的灯带",
            checked = config.value.enabled,
            onClick = {
                if (config.value.enabled) lights.save(config.value.copy(enabled = false))
                else connect(lights, permissions, config)
            })
        SunnyText(
            "首次连接请允许蓝牙权限；Android 11 还需允许定位并开启系统定位。",
            color = SunnyColors.secondary, fontSize = 13.sp, lineHeight = 21.sp
        )
        SunnyText(
            "停止播放显示固定色，退出 SunnyTV 后熄灯。",
            color = SunnyColors.secondary, fontSize = 13.sp, lineHeight = 21.sp
        )
    }
}
