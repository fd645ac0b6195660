/*
 * Maps an index to a content type: it reads that item, then always returns null.
 */
package io.github.dalranor.sunnytv.feature.ui

@Suppress("ktlint:standard:function-naming")
internal class ItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        items[index]

        return null
    }
}
