/*
 * Renders one grid cell holding a horizontal episode row. It hands that row a callback that
 * fetches further entries of the same library, using whatever sort field and direction are current
 * when the callback fires.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

internal class LibraryEpisodesItem(
    private val gridFocus: GridFocusNavigator,
    private val entries: List<MediaEntry>,
    private val more: Boolean,
    private val model: AppModel,
    private val library: MediaEntry,
    private val sortState: MutableState<String>,
    private val ascendingState: MutableState<Boolean>,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Box(Modifier.gridFocusTarget(gridFocus, 2, 1, null)) {
            // The keys are the state holders, not their values, so changing the sort does not
            // recreate the lambda. The lambda reads sortState and ascendingState only when
            // invoked, does nothing while more is false, and passes reset = false, unlike the
            // reload helpers.
            val loadMoreRequest = remember(more, model, library, sortState, ascendingState) {
                {
                    if (more) {
                        model.loadLibrary(
                            library = library,
                            sort = sortState.value,
                            reset = false,
                            ascending = ascendingState.value,
                        )
                    }
                }
            }
            EpisodeHorizontal(entries, loadMore = loadMoreRequest)
        }
    }
}
