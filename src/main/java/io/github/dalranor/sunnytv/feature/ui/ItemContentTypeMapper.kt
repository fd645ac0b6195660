/*
 * Turns an index into the content type of the item at that position.
 */
package io.github.dalranor.sunnytv.feature.ui

class ItemContentTypeMapper(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType.invoke(this.items[index])
}
