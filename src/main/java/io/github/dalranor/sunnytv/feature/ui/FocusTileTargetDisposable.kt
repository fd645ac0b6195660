/*
 * On disposal, drops a tile's focus requester from the shared target map and reports to the bridge
 * that the tile lost focus.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

import java.util.LinkedHashMap

public class FocusTileTargetDisposable(
    private val targets: LinkedHashMap<String, FocusRequester>?,
    private val id: String,
    private val requester: FocusRequester,
    private val bridge: NavigationBridge?,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check removes the entry only while it still maps to this requester, so a
        // newer tile registered under the same id is kept.
        if (targets != null && targets[id] === requester) {
            targets.remove(id)
        }
        if (bridge != null) {
            bridge.tileFocusChanged(id, requester, false)
        }
    }
}
