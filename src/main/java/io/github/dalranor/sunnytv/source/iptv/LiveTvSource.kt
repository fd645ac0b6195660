/*
 * Loads an IPTV source's M3U playlist and maps its channels to media entries and live playback
 * requests. channels() downloads the configured URL on the IO dispatcher with an 8 MiB cap and
 * parses it with M3uPlaylist. entry and playback are stateless: one turns a TvChannel into a
 * MediaEntry, the other turns that entry into a PlaybackRequest.
 */
package io.github.dalranor.sunnytv.source.iptv

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.HttpPolicy
import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.core.network.bytesWithUrl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okhttp3.Request

class LiveTvSource(
    private val config: SourceConfig,
    private val http: SafeHttp,
) {
    suspend fun channels(): List<TvChannel> = withContext(Dispatchers.IO) {
        require(config.kind == SourceKind.IPTV) { "不是 TV 视频源" }
        HttpPolicy.validate(config.baseUrl)
        // Captured so the parser callback can check cancellation of this coroutine while parsing.
        val context = coroutineContext
        val buffer = http.client.bytesWithUrl(
            Request.Builder().url(config.baseUrl).build(),
            8L * 1024 * 1024,
        )
        M3uPlaylist.parse(buffer.bytes, buffer.url) { context.ensureActive() }
    }

    companion object {
        /**
         * The stream URL is stored as path and the group as the only genre; playback reads path
         * back.
         */
        fun entry(sourceId: String, channel: TvChannel) = MediaEntry(
            id = channel.id,
            sourceId = sourceId,
            title = channel.title,
            type = "Video",
            path = channel.url,
            genres = listOf(channel.group),
        )

        fun playback(config: SourceConfig, item: MediaEntry): PlaybackRequest {
            require(config.kind == SourceKind.IPTV) { "不是 TV 视频源" }
            val url = HttpPolicy.validate(item.path)
            // The MIME type is chosen from the path's extension, ignoring case: /ch1.M3U8 gives
            // HLS, .mpd gives DASH, and any other path leaves it null.
            val mime = when {
                url.path.endsWith(".m3u8", true) -> "application/x-mpegURL"
                url.path.endsWith(".mpd", true) -> "application/dash+xml"
                else -> null
            }
            return PlaybackRequest(config.id, item.path, item.title, mimeType = mime, isLive = true)
        }
    }
}
