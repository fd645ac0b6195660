/*
 * Performs the same reset reload as a separate callable. Each invocation reads sortDelegate and
 * ascendingDelegate afresh and calls loadLibrary with true as the reset argument.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableState

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

import kotlinx.coroutines.CoroutineScope

internal class LibraryReloadSecond(
    private val model: AppModel,
    private val library: MediaEntry,
    private val sortDelegate: MutableState<String>,
    private val ascendingDelegate: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.loadLibrary(library, sortDelegate.value, true, ascendingDelegate.value)
    }
}
