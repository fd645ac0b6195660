/*
 * Adapts a span function of index and item into the index-only form, reading the item from items.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

@Suppress("ktlint:standard:function-naming")
internal class ItemSpan(
    private val span: LazyGridItemSpanScope.(index: Int, item: Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    /**
     * The scope becomes the receiver of span, so span can read grid values such as maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
