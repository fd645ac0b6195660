/*
 * Renders the settings panel for one background mask parameter: a slider bound to that parameter's
 * value in the app settings, a description line, and a row with 0% and 100% labels around an input
 * hint. Slider moves update the settings without persisting them, and the commit step saves them.
 * The current background adjustment state picks which hint text appears.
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

import io.github.dalranor.sunnytv.core.model.BackgroundMaskPolicy

@Composable
fun BackgroundMaskControl(parameter: BackgroundMaskParameter) {
    val model = LocalAppModel.current
    val value = parameter.value(model.settings)
    val adjustment = LocalBackgroundAdjustment.current
    // The settings-page opacity gets no control id, so it never enters the adjustment preview, and
    // its hint falls to the plain key hint.
    val adjusting = parameter.id.takeUnless { parameter == BackgroundMaskParameter.SETTINGS_OVERALL }
    // True only while the active adjustment's control id equals this parameter's id.
    val probeActive = adjustment?.controlId == parameter.id
    Column(
        Modifier.fillMaxWidth().sunnyPanel(18.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SettingsAdjustmentSlider(
            controlId = adjusting,
            tag = "background:slider:${parameter.id}",
            title = parameter.title,
            valueLabel = "${BackgroundMaskPolicy.percent(value)}%",
            value = value,
            maxValue = 1f,
            step = 0.01f,
            onChange = { model.saveSettings(parameter.update(model.settings, it), persist = false) },
            onCommit = { model.saveSettings(model.settings) },
        )
        SunnyText(
            text = when {
                // BOTTOM_WIDTH is matched before the generic width branch, so only TOP_WIDTH
                // reaches that branch, and the two opacity sides fall to else.
                parameter == BackgroundMaskParameter.BOTTOM_WIDTH -> "占画面高度的比例 · 0% 关闭静止羽化，固定背景滚动时仍平滑过渡"
                parameter.width -> "占画面高度的比例 · 0% 关闭此侧羽化"
                parameter == BackgroundMaskParameter.OVERALL -> "用于设置以外的页面 · 0% 原图，100% 实色"
                parameter == BackgroundMaskParameter.SETTINGS_OVERALL -> "仅用于设置页面 · 与全局背景蒙版独立保存"
                else -> "独立于背景蒙版 · 0% 关闭此侧羽化"
            },
            color = SunnyColors.secondary,
            fontSize = 12.sp,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            SunnyText("0%", color = SunnyColors.secondary, fontSize = 11.sp)
            SunnyText(
                text = when {
                    // Touch-first mode overrides every adjustment state.
                    LocalTouchFirst.current -> "拖动实时预览"
                    adjusting == null || adjustment == null -> "左右键调节 1%"
                    probeActive -> "左右调节 · 返回退出预览"
                    else -> "确认预览 · 左右调节 1%"
                },
                color = SunnyColors.secondary,
                fontSize = 11.sp,
            )
            SunnyText("100%", color = SunnyColors.secondary, fontSize = 11.sp)
        }
    }
}
