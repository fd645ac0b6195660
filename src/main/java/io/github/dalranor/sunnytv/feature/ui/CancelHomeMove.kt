package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult

// Cancel any pending focus move when disposed.
private class CancelHomeMove(
    private val navigation: HomeFocusNavigator
) : DisposableEffectResult {
    override fun dispose() {
        // A pending move must not run after this effect is gone.
        navigation.cancelMove()
    }
}
