/*
 * Wraps an item key function as an index-based one for lazy lists.
 */
package io.github.dalranor.sunnytv.feature.ui

private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
