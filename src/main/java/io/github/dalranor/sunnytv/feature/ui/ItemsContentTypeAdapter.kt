/*
 * Maps a list index to the content type of the item stored there.
 */
package io.github.dalranor.sunnytv.feature.ui

private class ItemsContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
