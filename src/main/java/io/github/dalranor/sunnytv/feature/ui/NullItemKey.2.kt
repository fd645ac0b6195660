package io.github.dalranor.sunnytv.feature.ui

/**
 * Yields a null key for every item, so the list falls back to its default index-based keys.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
