/*
 * Parses a JSON body's "Items" array into media entries through the source's own item parser. Any
 * series id, season id or season number an item lacks is filled in from the parent entry passed
 * in.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.MediaEntry

import org.json.JSONArray
import org.json.JSONObject

internal class ChildrenParser(
    private val body: String,
    private val source: EmbySource,
    private val item: MediaEntry,
) {
    operator fun invoke(): List<MediaEntry> {
        // A body without an "Items" array yields an empty list rather than failing.
        val array = JSONObject(body).optJSONArray("Items") ?: JSONArray()
        return buildList {
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                val parsed = source.parseItem(json)
                // If seriesId or seasonId is blank, the parent's seriesId or its id is used
                // instead. A null or absent ParentIndexNumber takes the parent's episode value as
                // the season.
                add(
                    parsed.copy(
                        seriesId = parsed.seriesId.ifBlank { item.seriesId },
                        seasonId = parsed.seasonId.ifBlank { item.id },
                        season = if (json.isNull("ParentIndexNumber")) item.episode else parsed.season,
                    ),
                )
            }
        }
    }
}
