/*
 * Parses a page leniently: a missing item array is treated as empty.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.MediaPage
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun EmbySource.parsePageBody(text: String): MediaPage {
    val root = JSONObject(text)
    val items = root.optJSONArray("Items") ?: JSONArray()
    val entries = parseArray(items)
    // Without a count, the total falls back to the number of parsed entries.
    val total = root.optInt("TotalRecordCount", entries.size)
    return MediaPage(entries, total)
}
