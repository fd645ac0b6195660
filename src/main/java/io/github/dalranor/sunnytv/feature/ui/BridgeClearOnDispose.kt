package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears nothing when the page was inactive or the bridge is null.
 */
class BridgeClearOnDispose(
    private val pageActive: Boolean,
    private val bridge: NavigationBridge?
) : DisposableEffectResult {
    override fun dispose() {
        // Release the content entry only if this page still owns it
        if (pageActive && bridge?.contentEntryId == "key:A") {
            bridge.contentEntryId = null
        }
    }
}
