package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaLogic
import io.github.dalranor.sunnytv.core.model.MediaPage
import io.github.dalranor.sunnytv.core.network.SourceException
import java.util.LinkedHashMap

/** Sorts the whole Ugreen library locally, failing when the server gave no data for the requested sort. */
internal class UgreenLibrarySortPage(
    private val all: LinkedHashMap<String, MediaEntry>,
    private val sort: String,
    private val ascending: Boolean,
) {
    fun load(): MediaPage {
        val values = all.values.toList()
        // Sorting without server data would produce a meaningless order. The first call throws if
        // sort is missing from ugreenSorts.
        if (!MediaLogic.hasUgreenSortData(values, sort)) {
            throw SourceException("绿联云未提供此目录的${MediaLogic.ugreenSorts.first { it.first == sort }.second}数据，无法进行本地排序")
        }
        // The total is the whole library size.
        return MediaPage(MediaLogic.ugreenLocalSort(values, sort, ascending), all.size)
    }
}
