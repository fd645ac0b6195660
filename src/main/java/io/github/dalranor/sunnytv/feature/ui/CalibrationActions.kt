/*
 * Adds three compact calibration buttons to a wrapping row. Only the calibration button checks the
 * connection state. When connected it opens calibration by setting the shared flag, and otherwise
 * it posts a message. The edge-test and fixed-colour buttons call the controller directly.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController

internal class CalibrationActions(
    private val connected: State<Boolean>,
    private val lights: AmbilightController,
    private val calibrationState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
) {
    @Composable
    operator fun invoke(flow: FlowRowScope) {
        Action(
            text = "设定末端与四角",
            id = "lights:calibrate",
            dense = true,
            onClick = {
                if (connected.value) {
                    calibrationState.value = true
                } else {
                    messageState.value = "请先连接灯带。"
                }
            },
        )
        // Unlike the calibration button, this one does not check the connection first.
        Action("显示四边测试", "lights:test-edges", dense = true)
        { lights.testEdges() }
        Action("恢复固定色", "lights:fixed", dense = true) { lights.fixed() }
    }
}
