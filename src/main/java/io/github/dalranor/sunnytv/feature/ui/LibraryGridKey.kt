package io.github.dalranor.sunnytv.feature.ui

/** Item key for an indexed grid section: forwards the index and its item to [key]. */
class LibraryGridKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Any index outside items throws instead of reaching key.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
