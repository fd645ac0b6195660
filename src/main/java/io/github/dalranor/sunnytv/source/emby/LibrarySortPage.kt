/*
 * Builds one page holding every entry of the map, ordered by MediaLogic.localSort, with the map's
 * size as the total count.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaLogic
import io.github.dalranor.sunnytv.core.model.MediaPage
import java.util.LinkedHashMap

/** Sorts the complete collection locally and reports its total size. */
internal class LibrarySortPage(
    private val all: LinkedHashMap<String, MediaEntry>,
    private val sort: String,
    private val ascending: Boolean,
) {
    fun load(): MediaPage = MediaPage(MediaLogic.localSort(all.values.toList(), sort, ascending), all.size)
}
