package io.github.dalranor.sunnytv.feature.ui

class VersionItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // All items share the same (absent) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still runs so an out-of-range index throws here, as it does for keys.
        items[index]
        return null
    }
}
