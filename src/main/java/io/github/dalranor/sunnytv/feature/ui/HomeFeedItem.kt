package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.dalranor.sunnytv.core.model.HomeFocusPlan
import io.github.dalranor.sunnytv.core.model.MediaEntry

// Wraps each home feed row in a focus region keyed by the row.
@Composable
fun LazyItemScope.HomeFeedItem(items: List<MediaEntry>, index: Int) {
    // The index must lie within items, or the lookup throws.
    val row = items[index]
    // The focus plan is keyed by row.key, so focus follows the row, not its position.
    HomeFocusRegion(HomeFocusPlan.latest(row.key)) {
        HomeFeedEntry(row)
    }
}
