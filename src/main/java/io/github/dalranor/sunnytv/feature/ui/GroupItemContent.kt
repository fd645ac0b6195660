/*
 * Renders the lazy-list item at a given index by passing the group name stored there to the shared
 * group tile.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GroupItemContent(
    private val items: List<String>,
    private val groupTile: LiveTvGroupTile,
) {
    @Composable
    operator fun LazyItemScope.invoke(idx: Int) {
        groupTile(items[idx])
    }
}
