/*
 * Gives every index a null content type, still reading the entry so out-of-range indices throw.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry

private class LibraryItemContentType(
    private val items: List<MediaEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
