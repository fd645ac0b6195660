/*
 * Adapts a key function of index and item to an index-only lookup.
 */
package io.github.dalranor.sunnytv.feature.ui

class VersionItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
