/*
 * A content-type function that ignores its item and always returns null.
 */
package io.github.dalranor.sunnytv.feature.ui

private object ItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
