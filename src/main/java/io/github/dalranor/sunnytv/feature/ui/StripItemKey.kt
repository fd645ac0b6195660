/*
 * Adapts a per-entry key function to index form by reading items[index]; unlike the content type,
 * the key is never null.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry

private class StripItemKey(
    private val key: (MediaEntry) -> Any,
    private val items: List<MediaEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
