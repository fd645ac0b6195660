package io.github.dalranor.sunnytv.feature.ui

internal class NullItemKey(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read keeps the bounds check, so a bad index still throws. Every key is null.
        items[index]
        return null
    }
}
