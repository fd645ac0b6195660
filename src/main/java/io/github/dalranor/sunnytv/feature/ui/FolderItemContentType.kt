/*
 * Turns a per-entry content-type function into a lookup by index, reading entries from items.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry

private class FolderItemContentType(private val contentType: (MediaEntry) -> Any?, private val items: List<MediaEntry>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
