/*
 * Key function that returns null for every item, whatever it is.
 */
package io.github.dalranor.sunnytv.feature.ui

object DefaultItemKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
