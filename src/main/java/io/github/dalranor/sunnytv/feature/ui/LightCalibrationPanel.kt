/*
 * Renders a five-step calibration panel driven by the remote, where the user moves a marker
 * address with the D-pad and confirms one corner address per step. All state is passed in from
 * outside: the key handler changes position, step, corners and error, and the texts below read
 * them back on recomposition. Steps 0 to 3 each check an address, append it to corners and
 * advance; step 4 appends once more and passes a four-edge LightLayout to onSave. Back undoes one
 * step and its corner. Focus is requested after the panel enters composition so that key events
 * reach it.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key.Companion.Back
import androidx.compose.ui.input.key.Key.Companion.DirectionCenter
import androidx.compose.ui.input.key.Key.Companion.DirectionDown
import androidx.compose.ui.input.key.Key.Companion.DirectionLeft
import androidx.compose.ui.input.key.Key.Companion.DirectionRight
import androidx.compose.ui.input.key.Key.Companion.DirectionUp
import androidx.compose.ui.input.key.Key.Companion.Enter
import androidx.compose.ui.input.key.Key.Companion.NumPadEnter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType.Companion.KeyDown
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.feature.ambilight.LightEdge
import io.github.dalranor.sunnytv.feature.ambilight.LightLayout

import kotlinx.coroutines.delay

/**
 * labels must hold at least five entries, because it is indexed by step, which runs from 0 to 4.
 */
@Composable
private fun LightCalibrationPanel(
    position: MutableIntState,
    step: MutableIntState,
    count: MutableIntState,
    error: MutableState<String>,
    corners: MutableState<List<Int>>,
    requester: FocusRequester,
    labels: List<String>,
    onSave: (LightLayout) -> Unit,
) {
    // The key handler and focusRequester are attached to this Column, which is also made
    // focusable, so D-pad events arrive here once focus is requested below.
    Column(
        verticalArrangement = Arrangement.spacedBy(18.dp),
        modifier = Modifier.padding(16.dp).widthIn(max = 760.dp).fillMaxWidth()
            .choicePanel(18.dp).verticalScroll(rememberScrollState())
            .padding(if (LocalCompact.current) 18.dp else 28.dp)
            .testTag("lights:calibration")
            .onPreviewKeyEvent(
                remember(
                    onSave,
                ) {
                    // The handler is remembered per onSave and reads each state's value when an
                    // event arrives, so it sees current values without being rebuilt. Only KeyDown
                    // events are handled; key-up events and unlisted keys return false and
                    // propagate.
                    fun(
                        event: KeyEvent,
                    ): Boolean = if (event.type == KeyDown) {
                        when (event.key) {
                            // Up and Down move the marker by 10, Left and Right by 1, all clamped
                            // to 0..2000; for example, 1995 plus Up gives 2000.
                            DirectionUp -> {
                                position.intValue = (position.intValue + 10).coerceAtMost(2000);
                                true
                            }

                            DirectionDown -> {
                                position.intValue = (position.intValue - 10).coerceAtLeast(0);
                                true
                            }

                            DirectionLeft -> {
                                position.intValue = (position.intValue - 1).coerceAtLeast(0);
                                true
                            }

                            DirectionRight -> {
                                position.intValue = (position.intValue + 1).coerceAtMost(2000);
                                true
                            }

                            DirectionCenter, Enter, NumPadEnter -> {
                                // The stored corner is 15 addresses behind the marker, floored at
                                // 0, so a marker at 120 stores 105.
                                val next = (position.intValue - 15).coerceAtLeast(0);
                                // Steps 0 to 3 require each stored corner to be greater than the
                                // previous one. With no corners the bound is -1, so step 0 always
                                // passes. At step 1, after 105 was stored, a marker at 110 gives
                                // 95 and is rejected, while a marker at 300 gives 285 and is kept.
                                // Step 4 skips this check.
                                if (step.intValue < 4 && next <= (corners.value.lastOrNull() ?: -1)) error.value =
                                    "角点顺序有误，请保持顺时针且间距足够"
                                else {
                                    // A rejected confirm leaves step and corners unchanged but
                                    // still consumes the key.
                                    corners.value = corners.value + next;
                                    error.value = "";
                                    // At step 4, corners holds five entries. The edges use only
                                    // the first four, and the left edge ends at the raw marker
                                    // position rather than at the offset value.
                                    if (step.intValue == 4) onSave(
                                        LightLayout(
                                            listOf(
                                                LightEdge(
                                                    "top",
                                                    corners.value[0],
                                                    corners.value[1]
                                                ),
                                                LightEdge(
                                                    "right",
                                                    corners.value[1],
                                                    corners.value[2]
                                                ),
                                                LightEdge(
                                                    "bottom",
                                                    corners.value[2],
                                                    corners.value[3]
                                                ),
                                                LightEdge(
                                                    "left",
                                                    corners.value[3],
                                                    position.intValue
                                                )
                                            )
                                        )
                                    ) else {
                                        // Advancing resets the marker to 0, except when entering
                                        // step 4, where it starts at 1000.
                                        step.intValue += 1; position.intValue =
                                            if (step.intValue == 4) 1000 else 0
                                    }
                                }; true
                            }

                            // Back removes one step and its corner. At step 0 it returns false, so
                            // the key reaches outer handlers.
                            Back -> if (step.intValue > 0) {
                                step.intValue -= 1; corners.value =
                                    corners.value.dropLast(1); true
                            } else false

                            else -> false
                        }
                    } else false
                },
            ).focusRequester(requester).focusable(),
    ) {
        SunnyText(
            "${step.intValue + 1} / 5 · ${labels[step.intValue]}",
            fontSize = 26.sp,
            color = SunnyColors.accent
        )
        SunnyText("面向电视正面，将白色标记移到${labels[step.intValue]}。", color = SunnyColors.text, fontSize = 19.sp)
        SunnyText(
            "← / → 移动 1 个单元 · ↑ / ↓ 移动 10 个单元\n确认键保存本步 · 返回键回到上一步",
            color = SunnyColors.secondary,
            fontSize = 16.sp,
        )
        // Addresses are shown one-based. From step 1 on, the total from count is also shown; at
        // step 0 a prompt to find the last lit address is shown instead.
        SunnyText(
            "当前地址 ${position.intValue + 1}${if (step.intValue == 0) " · 请找最后一个实际发亮的位置" else " / ${count.intValue}"}",
            color = SunnyColors.text,
            fontSize = 22.sp,
        )
        // The error line appears only while error holds non-blank text, and an accepted confirm
        // clears it.
        if (error.value.isNotBlank()) SunnyText(
            error.value,
            color = SunnyColors.accent,
            fontSize = 15.sp
        )
        SunnyText(
            "遥控器按确认继续；全部完成后才覆盖原定位。", color = SunnyColors.secondary,
            fontSize = 13.sp,
        )
    }
    // Runs once when the panel enters composition: it waits 120 ms, then requests focus for the
    // Column.
    LaunchedEffect(Unit) { delay(120); requester.requestFocus() }
}
