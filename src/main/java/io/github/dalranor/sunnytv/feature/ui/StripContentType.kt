/*
 * Adapts a per-entry content-type function to the index form a lazy list calls, by reading
 * items[index]; an index outside items throws.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry

private class StripContentType(
    private val contentType: (MediaEntry) -> Any?,
    private val items: List<MediaEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
