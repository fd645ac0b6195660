package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult

/** Clears the bridge's content entry and dismiss callback this page set when the page leaves composition. */
class PageEntryDisposable(
    private val pageActive: Boolean,
    private val bridge: NavigationBridge?,
    private val entry: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Clears only while the bridge still holds this page's entry, so an entry set later by
        // another page survives.
        if (pageActive && bridge?.contentEntryId == entry) {
            bridge?.contentEntryId = null
            bridge?.dismissContent = null
        }
    }
}
