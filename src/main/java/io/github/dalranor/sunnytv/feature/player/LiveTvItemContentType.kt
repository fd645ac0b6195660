/*
 * Adapts a per-item content type function to the index-based lookup lazy lists use.
 */
package io.github.dalranor.sunnytv.feature.player

class LiveTvItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
