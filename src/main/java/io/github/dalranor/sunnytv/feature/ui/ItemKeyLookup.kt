/*
 * Maps a list index to its item's key through keyOf.
 */
package io.github.dalranor.sunnytv.feature.ui

private class ItemKeyLookup(private val keyOf: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return keyOf(items[index])
    }
}
