/*
 * Returned from a DisposableEffect, so only dispose does anything.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult
import io.github.dalranor.sunnytv.feature.AppModel

// 退出时写回入场时该页已有的焦点记忆 prior（可能为 null，为 null 时不写回）。
class FocusMemoryRestore(
    private val prior: String?,
    private val model: AppModel,
    private val page: String,
) : DisposableEffectResult {
    override fun dispose() {
        // A null prior leaves the page's current entry as it is, so the key is never removed here.
        if (prior != null) model.focusMemory[page] = prior
    }
}
