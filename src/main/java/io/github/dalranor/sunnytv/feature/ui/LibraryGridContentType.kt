package io.github.dalranor.sunnytv.feature.ui

/** Content type for an indexed grid section; every item shares the null type. */
class LibraryGridContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Every item yields null, and an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
