/*
 * Used as a DisposableEffect's result, it detaches the held observer from the held lifecycle when
 * the effect is disposed.
 */
package io.github.dalranor.sunnytv.feature.update

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class GithubUpdatePanelOnDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
