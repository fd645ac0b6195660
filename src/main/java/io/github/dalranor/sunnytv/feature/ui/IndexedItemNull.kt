package io.github.dalranor.sunnytv.feature.ui

// Content type lookup for indexed items; no content type is assigned.
private class IndexedItemNull(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The items lookup still runs, so an out-of-range index throws instead of returning null.
        items[index]
        return null
    }
}
