/*
 * Turns a content-type function that takes an entry into one that takes a list index, by looking
 * up the entry at that index.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry

private class HeroContentTypeLookup(
    private val contentType: (MediaEntry) -> Any?,
    private val items: List<MediaEntry>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? {
        val item = items[i]
        return contentType(item)
    }
}
