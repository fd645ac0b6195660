/*
 * Adapts a per-item key function to an index-based lookup over items.
 */
package io.github.dalranor.sunnytv.feature.player

class LiveTvItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
