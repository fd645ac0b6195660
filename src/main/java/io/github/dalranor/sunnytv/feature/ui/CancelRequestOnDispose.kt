/*
 * Compose dispose callback that cancels whatever job the shared request state holds when disposal
 * happens.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

private class CancelRequestOnDispose(
    private val request: MutableState<Job?>,
) : DisposableEffectResult {

    override fun dispose() {
        request.value?.cancel()
    }
}
