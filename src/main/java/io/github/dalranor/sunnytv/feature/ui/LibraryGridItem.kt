/*
 * Builds one library grid card, giving it a 1-based focus position plus the positions above and
 * below.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route

@Composable
fun LazyGridItemScope.LibraryGridItem(
    items: List<MediaEntry>,
    index: Int,
    navigator: GridFocusNavigator,
    columns: Int,
    libs: List<MediaEntry>,
    model: AppModel
) {
    val row = items[index]
    val position = index + 1
    val north = position.takeIf { index >= columns }?.minus(columns)
    // With 3 columns and 7 libs, index 1 goes south to 5; index 5 has no card below, so it targets
    // 7, the last one; index 6 gets null.
    val south = when {
        index + columns < libs.size -> position + columns
        index / columns < libs.lastIndex / columns -> libs.size
        else -> null
    }
    LibraryCard(
        row,
        Modifier.gridFocusTarget(navigator, position, north, south),
        { model.showItemActions(row) },
        { model.navigate(Route.Library(row)) }
    )
}
