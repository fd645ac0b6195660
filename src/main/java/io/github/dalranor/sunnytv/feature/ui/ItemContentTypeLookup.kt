/*
 * Maps a list index to its item's content type by applying contentTypeOf.
 */
package io.github.dalranor.sunnytv.feature.ui

private class ItemContentTypeLookup(private val contentTypeOf: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentTypeOf(items[index])
    }
}
