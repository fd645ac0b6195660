package io.github.dalranor.sunnytv.feature.ui

class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * idx must be a valid index into items; the type comes from that element.
     */
    override fun invoke(idx: Int) = contentType(items[idx])
}
