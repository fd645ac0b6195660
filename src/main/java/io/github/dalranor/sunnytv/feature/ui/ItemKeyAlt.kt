/*
 * Maps a lazy-list index to the key computed from that list element.
 */
package io.github.dalranor.sunnytv.feature.ui

class ItemKeyAlt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(idx: Int) = key(items[idx])
}
