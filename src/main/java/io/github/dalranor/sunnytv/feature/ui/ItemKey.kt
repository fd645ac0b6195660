/*
 * Turns a key function of index and item into a key lookup by index over items.
 */
package io.github.dalranor.sunnytv.feature.ui

@Suppress("ktlint:standard:function-naming")
internal class ItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
