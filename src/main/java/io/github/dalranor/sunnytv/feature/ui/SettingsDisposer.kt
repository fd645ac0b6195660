/*
 * Runs when the settings effect leaves composition: it unregisters the lifecycle observer, then
 * tells the controller settings were left.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController

internal class SettingsDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val lights: AmbilightController
) : DisposableEffectResult {
    override fun dispose() {
        // Removed first, so no lifecycle events reach the observer after disposal.
        lifecycle.removeObserver(observer)
        lights.leaveSettings()
    }
}
