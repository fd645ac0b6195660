/*
 * Builds a DAV folder browser from the entered credentials and the app's HTTP client, then fetches
 * an initial listing. Failures become an error message, and the loading flag is always cleared.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableState

import io.github.dalranor.sunnytv.core.network.safeError
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.source.clouddrive.DavFolderBrowser
import io.github.dalranor.sunnytv.source.clouddrive.DavFolderPage

import java.util.concurrent.CancellationException

private suspend fun connectFolder(
    enteredName: String,
    enteredBase: String,
    enteredUser: String,
    enteredPassword: String,
    model: AppModel,
    browserState: MutableState<DavFolderBrowser?>,
    pageState: MutableState<DavFolderPage?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val created = DavFolderBrowser.connection(
            enteredName,
            enteredBase,
            enteredUser,
            enteredPassword,
            model.app.http,
        )
        val page = created.browse()
        // Both states are set only after browse returns, so a connection whose first listing fails
        // is never kept as the browser.
        browserState.value = created
        pageState.value = page
    } catch (cause: CancellationException) {
        throw cause
    } catch (exception: Exception) {
        error.value = safeError(exception)
    } finally {
        loading.value = false
    }
}
