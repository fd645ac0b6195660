/*
 * Adapts an item-aware span function to the grid's index-only call by looking up items[index] and
 * passing it along, so an out-of-range index throws first.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Span of an indexed grid item.
 */
class ItemsIndexedSpanAlt(
  private val span: Function3<LazyGridItemSpanScope, Int, Any?, GridItemSpan>,
  private val items: List<*>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override fun invoke(
    scope: LazyGridItemSpanScope,
    index: Int
  ): GridItemSpan = span(
      scope,
      index,
      items[index]
  )
}
