/*
 * Turns an (index, item) key function into an index-only one over a fixed list.
 */
package io.github.dalranor.sunnytv.feature.ui

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
