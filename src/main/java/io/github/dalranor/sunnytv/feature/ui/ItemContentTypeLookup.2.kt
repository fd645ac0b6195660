package io.github.dalranor.sunnytv.feature.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the item's content type by position; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
