/*
 * Turns an index into the key of that item; out-of-range indices throw.
 */
package io.github.dalranor.sunnytv.feature.ui

class ItemKeyMapper(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override operator fun invoke(index: Int) = key.invoke(this.items[index])
}
