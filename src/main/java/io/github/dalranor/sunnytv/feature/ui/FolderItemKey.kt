/*
 * Turns a per-entry key function into an index lookup over items.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry

private class FolderItemKey(private val key: (MediaEntry) -> Any, private val items: List<MediaEntry>) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
