package io.github.dalranor.sunnytv.feature.ui

object NullItemKeyAlt : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(it: Any?) = null
}
