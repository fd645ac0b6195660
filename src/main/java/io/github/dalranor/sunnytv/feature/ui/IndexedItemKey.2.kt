package io.github.dalranor.sunnytv.feature.ui

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key function receives both position and item; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
