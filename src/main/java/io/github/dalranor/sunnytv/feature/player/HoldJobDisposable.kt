/*
 * Cancels any long-press job still held in the shared state when the effect that returned this
 * result is disposed.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** 释放时取消可能仍在运行的长按任务。 */
class HoldJobDisposable(
    private val holdJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        holdJobState.value?.cancel()
    }
}
