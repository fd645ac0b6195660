package io.github.dalranor.sunnytv.feature.ui

/** Default content type for grid items: none. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Always null, so every grid item shares one content type.
     */
    override fun invoke(it: Any?) = null
}
