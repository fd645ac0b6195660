/*
 * A key function that ignores its item and always returns null.
 */
package io.github.dalranor.sunnytv.feature.ui

private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
