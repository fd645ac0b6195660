/*
 * Handles Back and Escape while a folder page is shown. Every key event is first passed to
 * inputMotion.record, whatever its key. The key is consumed only when nothing is loading and the
 * model is not busy; otherwise false lets it reach other handlers. Only KeyUp acts, so a press and
 * release move up one level exactly once.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.source.clouddrive.DavFolderBrowser
import io.github.dalranor.sunnytv.source.clouddrive.DavFolderPage

internal class BackKeyHandler(
    private val inputMotion: TvFocusMotion,
    private val current: DavFolderPage?,
    private val model: AppModel,
    private val browse: (String?) -> Unit,
    private val loading: MutableState<Boolean>,
    private val browser: MutableState<DavFolderBrowser?>,
    private val page: MutableState<DavFolderPage?>,
    private val error: MutableState<String>,
    private val failedDirectory: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        inputMotion.record(event)
        // A null page or any other key leaves the event unhandled.
        val handled = this.current != null && event.key in listOf(Key.Back, Key.Escape)
        return if (!handled) false else {
            if (!this.loading.value && !this.model.busy) {
                // Back goes up one folder; at the root it leaves the folder browser
                if (event.type == KeyEventType.KeyUp) {
                    if (this.current.parent != null) {
                        this.browse(this.current.parent)
                    } else {
                        // Clearing browser, page, error and failedDirectory together leaves no
                        // stale page or message behind.
                        this.browser.value = null
                        this.page.value = null
                        this.error.value = ""
                        this.failedDirectory.value = null
                    }
                }
                // True is returned for KeyDown as well, so the whole press is consumed even though
                // only KeyUp acts.
                true
            } else false
        }
    }

}
