/*
 * Loads one directory listing into Compose state. On success the page is replaced. On failure the
 * previous page stays, and an error message and the failed directory are recorded. The loading
 * flag is cleared in every case.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableState

import io.github.dalranor.sunnytv.core.network.safeError
import io.github.dalranor.sunnytv.source.clouddrive.DavFolderBrowser
import io.github.dalranor.sunnytv.source.clouddrive.DavFolderPage

import java.util.concurrent.CancellationException

private suspend fun browseFolder(
    session: DavFolderBrowser,
    directory: String,
    page: MutableState<DavFolderPage?>,
    error: MutableState<String?>,
    failedDirectory: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        page.value = session.browse(directory)
    } catch (cause: CancellationException) {
        throw cause
    } catch (exception: Exception) {
        error.value = safeError(exception)
        failedDirectory.value = directory
    } finally {
        loading.value = false
    }
}
