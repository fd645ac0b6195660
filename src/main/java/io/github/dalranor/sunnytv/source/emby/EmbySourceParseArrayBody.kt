/*
 * Converts each JSON object in the array to a media entry, keeping array order. An empty array
 * gives an empty list.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.MediaEntry
import org.json.JSONArray

internal suspend fun EmbySource.parseArrayBody(array: JSONArray): List<MediaEntry> {
    val out = ArrayList<MediaEntry>()
    for (i in 0 until array.length()) out += parseItem(array.getJSONObject(i))
    return out
}
