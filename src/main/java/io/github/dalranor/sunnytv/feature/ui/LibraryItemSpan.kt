/*
 * Adapts a span function that needs each entry into the index-based form a lazy grid's span lambda
 * takes, looking the entry up in items.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import io.github.dalranor.sunnytv.core.model.MediaEntry

private class LibraryItemSpan(
    private val span: (LazyGridItemSpanScope, Int, MediaEntry) -> GridItemSpan,
    private val items: List<MediaEntry>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, index, items[index])
}
