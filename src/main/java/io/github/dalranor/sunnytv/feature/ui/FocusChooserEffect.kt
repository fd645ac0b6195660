/*
 * Moves focus onto the chooser once a folder page is shown and nothing is loading. It clears any
 * existing focus, waits a frame, requests focus on the chooser, waits another frame and then hides
 * the software keyboard.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import io.github.dalranor.sunnytv.source.clouddrive.DavFolderPage

import kotlinx.coroutines.CoroutineScope

internal class FocusChooserEffect(
    private val inputMotion: TvFocusMotion,
    private val current: DavFolderPage?,
    private val focusManager: FocusManager,
    private val chooseFocus: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
    private val loading: MutableState<Boolean>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs before the early return, so horizontal motion is switched off even when there is no
        // page or a load is running.
        inputMotion.setHorizontal(false)
        if (current == null || loading.value) return
        this.focusManager.clearFocus(force = true)
        // Wait a frame so the cleared focus settles before moving it to the chooser
        withFrameNanos { }
        this.chooseFocus.requestFocus()
        // A second frame lets the focus request apply before the keyboard is hidden.
        withFrameNanos { }
        this.keyboard?.hide()
    }

}
