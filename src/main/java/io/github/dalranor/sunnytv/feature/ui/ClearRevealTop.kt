package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult

// Drop the reveal provider when disposed.
private class ClearRevealTop(
    private val bridge: NavigationBridge?
) : DisposableEffectResult {
    override fun dispose() {
        // A null bridge makes disposal a no-op.
        bridge?.setRevealTop(null)
    }
}
