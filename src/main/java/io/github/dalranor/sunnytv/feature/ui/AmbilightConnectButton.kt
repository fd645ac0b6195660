/*
 * Shows a button that hands lights, permissions and config to connect when pressed; its label
 * reads reconnect once connected is true and connect light strip otherwise.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController
import io.github.dalranor.sunnytv.feature.ambilight.LightConfig

@Composable
internal fun FlowRowScope.AmbilightConnectButton(
    config: State<LightConfig>,
    lights: AmbilightController,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    connected: State<Boolean>
) {
    // Keyed on the three objects the click uses, so the lambda survives recomposition; connected
    // is left out because only the label reads it.
    val action = remember(config, lights, permissions) {
        {
        connect(lights, permissions, config)
        }
    }
    Action(
        if (connected.value) "重新连接" else "连接灯带",
        "lights:connect",
        true,
        onClick = action
    )
}
