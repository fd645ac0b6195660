/*
 * Unregisters a tile's id and focus requester from the home focus navigator when the effect leaves
 * composition; a null navigator makes this a no-op.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

public class FocusTileNavigatorDisposable(
    private val navigator: HomeFocusNavigator?,
    private val id: String,
    private val requester: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        if (navigator != null) {
            navigator.unregister(id, requester)
        }
    }
}
