package io.github.dalranor.sunnytv.feature.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the item's key by position; index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
