/*
 * Shows two settings rows, one for motion speed and one for page transition style, separated by a
 * divider. Each row displays its current label, and a click writes a key ("motion" or
 * "page-transition") into the chooser state the caller passes in.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.github.dalranor.sunnytv.core.model.MotionPolicy
import io.github.dalranor.sunnytv.core.model.PageTransitionPolicy
import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun ColumnScope.MotionRows(model: AppModel, chooser: MutableState<String?>) {
    SettingsActionRow(
        title = "动画速度",
        value = MotionPolicy.label(MotionPolicy.speed(model.settings)),
        id = "setting:动画速度",
    ) { chooser.value = "motion" }
    SettingsDivider()
    SettingsActionRow(
        title = "页面转场",
        value = PageTransitionPolicy.label(model.settings.pageTransitionStyle),
        id = "setting:页面转场",
    ) { chooser.value = "page-transition" }
}
