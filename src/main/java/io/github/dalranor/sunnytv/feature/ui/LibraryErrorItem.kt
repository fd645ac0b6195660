/*
 * Shows the library's load error as an empty-state cell whose action retries by calling
 * loadLibraryFolders for the same library.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

internal class LibraryErrorItem(
    private val error: String,
    private val model: AppModel,
    private val library: MediaEntry,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        // Remembered on model and library, so recomposition keeps the same retry lambda instance.
        val retry = remember(model, library) {
            { model.loadLibraryFolders(library) }
        }
        EmptyState("目录读取失败", error, "重试", retry)
    }
}
