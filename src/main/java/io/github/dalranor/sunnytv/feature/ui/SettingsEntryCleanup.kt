package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SettingsEntryCleanup(
    private val bridge: NavigationBridge?
) : DisposableEffectResult {
    // Clears the content entry only if it still points into the settings screen
    override fun dispose() {
        // Entries of other screens stay untouched; a null bridge makes this do nothing.
        if (bridge?.contentEntryId?.startsWith("settings:") == true) bridge.contentEntryId = null
    }
}
