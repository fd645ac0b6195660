/*
 * Turns an index-only key lookup into a call that passes both the index and its list entry.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry

private class LibraryItemKey(
    private val key: (Int, MediaEntry) -> Any,
    private val items: List<MediaEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
