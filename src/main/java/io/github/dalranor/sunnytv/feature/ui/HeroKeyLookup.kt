/*
 * Turns a key function that takes an entry into one that takes a list index, so each list position
 * maps to a key derived from its entry.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry

private class HeroKeyLookup(
    private val key: (MediaEntry) -> Any,
    private val items: List<MediaEntry>,
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any {
        val item = items[i]

        return key(item)
    }
}
