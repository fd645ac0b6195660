/*
 * Restores focus to an item action once the composable leaves composition. The restore runs in the
 * model's `viewModelScope`, so it outlives the disposed composable. Focus goes to the page's
 * remembered key in `focusMemory`, else `prior`, else the first `bridge` content entry; with a
 * null `bridge`, no focus is requested.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.viewModelScope

import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.key

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
private fun RestoreItemActionFocus(model: AppModel, page: String, prior: String?, bridge: NavigationBridge? = null) {
    DisposableEffect(model, page, prior, bridge) {
        onDispose {
            model.viewModelScope.launch {
                // Wait briefly, then until the page is shown with no action panel, delete dialog or message open.
                delay(60)
                // `first { it }` suspends until the route's key no longer equals `page`, or no
                // action target, pending delete or message remains.
                snapshotFlow { key(model.route) != page || (model.actionTarget == null && model.pendingDelete == null && model.message.isEmpty()) }.first { it }
                // The flow also completes when the route moved to another page, so this check
                // skips restoring focus there.
                if (key(model.route) == page) {
                    // Any failure from `requestFocus` is swallowed by `runCatching`.
                    val remembered = model.focusMemory[page]
                    (remembered?.let { bridge?.content?.get(it) } ?: prior?.let { bridge?.content?.get(it) } ?: bridge?.content?.values?.firstOrNull())
                        ?.let { runCatching { it.requestFocus() } }
                }
            }
        }
    }
}
