/*
 * Parses one preload page strictly and throws if the reply has no item array or no usable count.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.MediaPage
import io.github.dalranor.sunnytv.core.network.SourceException
import org.json.JSONObject

internal suspend fun EmbySource.mediaFormatPageBody(json: String, limit: Int): MediaPage {
    val root = JSONObject(json)
    val items = root.optJSONArray("Items") ?: throw SourceException("媒体库未返回预载列表")
    val total = root.optInt("TotalRecordCount", -1)
    // A missing count becomes -1 and fails here. For example, 21 items with a limit of 20 are also
    // rejected.
    if (total < 0 || items.length() > limit) throw SourceException("媒体库预载分页无效")
    return MediaPage(parseArray(items), total)
}
