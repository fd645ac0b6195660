/*
 * Compose panels for the light strip settings and its calibration dialog. The settings panels read
 * LightConfig through a State and change it only by saving a copy with one field altered through
 * AmbilightController.save, so every other setting is kept. Connecting is left to the caller's
 * connect lambda. CalibrationContent owns no state: the caller holds address, step, count, error
 * and corners and supplies confirm, and the panel only moves the address, clears the error and
 * calls confirm on key presses.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController
import io.github.dalranor.sunnytv.feature.ambilight.LightConfig

/** One light strip panel inside its settings group: an icon and title above the content. */
@Composable
internal fun PanelBody(title: String, icon: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            LineIcon(icon, SunnyColors.accent, Modifier.size(22.dp))
            SunnyText(title, color = SunnyColors.text, fontSize = 19.sp)
        }
        content()
    }
}

/** The strip's connection: its status, connecting (which asks for Bluetooth first) and the enable switch. */
@Composable
internal fun ConnectionContent(
    config: State<LightConfig>,
    lights: AmbilightController,
    status: State<String>,
    connected: State<Boolean>,
    connect: () -> Unit,
) {
    SunnyText(status.value, Modifier.testTag("lights:status"), color = SunnyColors.accent, fontSize = 15.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The label changes to reconnect once connected; either way the same connect lambda runs.
        Action(if (connected.value) "重新连接" else "连接灯带", "lights:connect", highlighted = true, onClick = connect)
    }
    // Off only saves the disabled config; on goes through connecting.
    SettingsSwitchRow("lights:enable", "灯带控制", "启用后连接已配置的灯带", config.value.enabled) {
        // config.value is read at click time, so the flip starts from the latest saved state, not
        // the value seen at composition.
        if (config.value.enabled) lights.save(config.value.copy(enabled = false)) else connect()
    }
}

/** Following the picture while playing, and how often a frame is sent (the rates LightConfig allows). */
@Composable
internal fun SyncContent(lights: AmbilightController, config: State<LightConfig>) {
    SettingsSwitchRow("lights:sync", "画面同步", "播放时灯带跟随画面边缘颜色", config.value.sync) {
        // Flips sync on the latest config; fps, brightness and the other fields are kept by copy.
        lights.save(config.value.copy(sync = !config.value.sync))
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Only these three rates are offered; a saved fps outside them leaves no button selected.
        listOf(5, 10, 15).forEach { fps ->
            Action("$fps 帧/秒", "lights:fps:$fps", selected = config.value.fps == fps, dense = true) {
                lights.save(config.value.copy(fps = fps))
            }
        }
    }
}

/** Brightness steps of the 0–255 level, 20% apart; the saved level shows selected. */
@Composable
internal fun PresetSwatches(lights: AmbilightController, config: State<LightConfig>) {
    // Labels use integer division: 51*100/255 = 20, 153*100/255 = 60, 255 gives 100. A saved level
    // not in this list selects no swatch.
    listOf(51, 102, 153, 204, 255).forEach { level ->
        Action("${level * 100 / 255}%", "lights:brightness:$level", selected = config.value.brightness == level, dense = true) {
            lights.save(config.value.copy(brightness = level))
        }
    }
}

/**
 * The calibration dialog's panel: arrows move the lit address (one or ten units; the strip end is
 * sought among 600, the corners within the counted units) and the confirm key takes the step.
 */
@Composable
internal fun CalibrationContent(
    requester: FocusRequester,
    current: MutableIntState,
    step: MutableIntState,
    count: MutableIntState,
    error: MutableState<String>,
    corners: MutableState<List<Int>>,
    labels: List<String>,
    confirm: () -> Unit,
) {
    Column(
        Modifier.padding(16.dp).widthIn(max = 760.dp).fillMaxWidth().choicePanel(18.dp)
            .padding(if (LocalCompact.current) 18.dp else 28.dp)
            .testTag("lights:calibration")
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Left and Right move by one address, Up adds ten and Down subtracts ten; any
                // other key gives 0 and falls through to the confirm check.
                val delta = when (event.key) {
                    Key.DirectionLeft -> -1
                    Key.DirectionRight -> 1
                    Key.DirectionUp -> 10
                    Key.DirectionDown -> -10
                    else -> 0
                }
                when {
                    delta != 0 -> {
                        // Step 0 seeks the strip end, so its range is 0..599; later steps stay
                        // within the counted units, 0..count-1. Example: at 595 on step 0, Up
                        // gives 605, which is clamped to 599. Any move also clears the error.
                        current.intValue = (current.intValue + delta).coerceIn(0, if (step.intValue == 0) 599 else count.intValue - 1)
                        error.value = ""
                        true
                    }
                    // Center, Enter and NumPad Enter confirm and consume the key; other keys
                    // return false so focus navigation still receives them. Key-up events were
                    // already rejected above, so the release does not confirm again.
                    event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> { confirm(); true }
                    else -> false
                }
            }
            .focusRequester(requester).focusable(),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Steps are shown 1-based out of five; labels needs an entry at every step index the
        // caller reaches.
        SunnyText("${step.intValue + 1} / 5 · ${labels[step.intValue]}", fontSize = 26.sp, color = SunnyColors.accent)
        SunnyText("面向电视正面，将白色标记移到${labels[step.intValue]}。", color = SunnyColors.text, fontSize = 19.sp)
        SunnyText(
            "当前地址 ${current.intValue + 1}${if (step.intValue == 0) " · 请找最后一个实际发亮的位置" else " / ${count.intValue}"}",
            Modifier.testTag("lights:calibration-address"),
            color = SunnyColors.text,
            fontSize = 22.sp,
        )
        if (step.intValue > 0) {
            // Pairs each recorded corner with the labels from step 1 onward; zip stops at the
            // shorter list, so only corners taken so far appear. Example: corners [12, 40] show
            // the second and third labels with 13 and 41.
            SunnyText(labels.drop(1).zip(corners.value).joinToString(" · ") { "${it.first} ${it.second + 1}" }, color = SunnyColors.secondary, fontSize = 14.sp)
        }
        if (error.value.isNotBlank()) SunnyText(error.value, color = SunnyColors.accent, fontSize = 15.sp)
    }
    // Focus is requested once when the panel enters composition, so arrow and confirm keys reach
    // its key handler without first navigating to it.
    LaunchedEffect(Unit) { requester.requestFocus() }
}
