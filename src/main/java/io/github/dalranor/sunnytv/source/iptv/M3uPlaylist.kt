/*
 * Parses M3U playlist bytes into TvChannel values, rejecting oversized input, text without an
 * #EXTM3U header and HLS manifests. Each #EXTINF line stores pending title, group, tvg-id and logo
 * state. The next non-comment line is taken as the stream URL, consumes that state and then resets
 * it. Stream and logo references are resolved against baseUrl through HttpPolicy. Channels are
 * keyed by resolved stream URL, so the first occurrence wins and playlist order is kept.
 * checkCancelled runs once per line, so a caller can abort a long parse by throwing from it.
 */
package io.github.dalranor.sunnytv.source.iptv

import io.github.dalranor.sunnytv.core.network.HttpPolicy
import java.security.MessageDigest

object M3uPlaylist {
    fun parse(
        bytes: ByteArray,
        baseUrl: String,
        checkCancelled: () -> Unit = {},
    ): List<TvChannel> {
        require(bytes.size <= MAX_BYTES) { "TV 频道列表超过 8 MB 上限" }
        HttpPolicy.validate(baseUrl)
        // Dropping a leading byte order mark lets the header check still see #EXTM3U in files
        // saved with one.
        val text = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
        require(firstLine?.startsWith("#EXTM3U") == true) {
            "请填写 M3U 频道列表地址，而不是项目网页或视频地址"
        }
        var title = ""; var group = ""; var tvgId = ""; var logo = ""; var channelCount = 0
        val channels = linkedMapOf<String, TvChannel>()
        text.lineSequence().forEach { rawLine ->
            checkCancelled()
            require(rawLine.length <= 32_768) { "TV 频道列表中存在过长的行" }
            val line = rawLine.trim()
            if (line.startsWith("#EXT-X-")) throw IllegalArgumentException("这是 HLS 视频清单，请填写包含频道名称的 M3U 频道列表")
            if (line.startsWith("#EXTINF:", ignoreCase = true)) {
                // Entries that are later skipped still count, so 30,001 #EXTINF lines fail even if
                // some of them have no usable URL.
                channelCount++; require(channelCount <= MAX_CHANNELS) { "TV 频道数量超过 $MAX_CHANNELS 上限" }
                // The first comma outside double quotes separates the attributes from the title.
                var quoted = false; var commaIndex = -1
                line.forEachIndexed { index, character ->
                    when (character) {
                        '"' -> quoted = !quoted
                        ',' -> if (!quoted && commaIndex < 0) commaIndex = index
                    }
                }
                val attributeText = if (commaIndex >= 0) line.substring(0, commaIndex) else line
                // Keys are lowercased, so TVG-LOGO matches tvg-logo. Values must be double-quoted,
                // and a repeated key keeps its last value.
                val attributes = attributePattern.findAll(attributeText).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                title = if (commaIndex >= 0) line.substring(commaIndex + 1).trim().take(MAX_TITLE_CHARS) else ""
                if (title.isBlank()) title = attributes["tvg-name"].orEmpty().take(MAX_TITLE_CHARS)
                group = attributes["group-title"].orEmpty().trim().take(MAX_GROUP_CHARS).ifBlank { "未分类" }
                tvgId = attributes["tvg-id"].orEmpty().take(MAX_TITLE_CHARS)
                logo = attributes["tvg-logo"].orEmpty()
                    .takeIf { it.isNotBlank() }
                    ?.let { runCatching { HttpPolicy.resolveReference(baseUrl, it) }.getOrDefault("") }
                    .orEmpty()
            } else if (line.isNotBlank() && !line.startsWith("#")) {
                val streamUrl = runCatching { HttpPolicy.resolveReference(baseUrl, line) }.getOrNull()
                if (title.isNotBlank() && streamUrl != null &&
                    group != "更新时间" &&
                    tvgId !in setOf("更新时间", "支持作者") &&
                    title != "支持作者"
                ) {
                    // The id is the SHA-256 of tvg-id and URL joined by a newline, rendered as 64
                    // lowercase hex characters, so it stays the same across reparses.
                    val digest = MessageDigest.getInstance("SHA-256").digest("$tvgId\n$streamUrl".toByteArray(Charsets.UTF_8))
                    val id = digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
                    channels.putIfAbsent(streamUrl, TvChannel(id, title, streamUrl, group, logo, tvgId))
                }
                // This reset runs after every URL line, even a skipped one, so a second URL
                // without its own #EXTINF has a blank title and is ignored.
                title = ""; group = ""; tvgId = ""; logo = ""
            }
        }
        require(channels.isNotEmpty()) { "频道列表中没有可用的 HTTP / HTTPS 频道" }
        return channels.values.toList()
    }

    private val attributePattern = Regex("([\\w-]+)\\s*=\\s*\"([^\"]*)\"")
    const val MAX_BYTES = 8 * 1024 * 1024
    const val MAX_CHANNELS = 30_000
    private const val MAX_TITLE_CHARS = 240
    private const val MAX_GROUP_CHARS = 100
}
