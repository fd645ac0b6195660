/*
 * Talks to an Emby-style server as one signed-in user. Every request URL is built by endpoint from
 * the base address and sent by call through one client built from scope, which carries the
 * MediaBrowser authorization headers. JSON answers become MediaEntry values through parseItem,
 * version and tracks. Playback asks the server for PlaybackInfo, picks a direct, transcoded or
 * static stream, and later posts session events through report using the ids that PlaybackRequest
 * carries. The companion's connectionBase and login produce the SourceConfig that this class
 * requires. The top-level functions serve home rows, whole-library sorts and artwork lookups,
 * sharing a map of Deferred episode lookups.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.ArtworkDirectionPolicy
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.EpisodePlayback
import io.github.dalranor.sunnytv.core.model.ExternalSubtitle
import io.github.dalranor.sunnytv.core.model.HeaderScope
import io.github.dalranor.sunnytv.core.model.HomeFeed
import io.github.dalranor.sunnytv.core.model.MediaChapter
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaFormatBadges
import io.github.dalranor.sunnytv.core.model.MediaLogic
import io.github.dalranor.sunnytv.core.model.MediaPage
import io.github.dalranor.sunnytv.core.model.MediaPerson
import io.github.dalranor.sunnytv.core.model.MediaTrack
import io.github.dalranor.sunnytv.core.model.MediaVersion
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.PlayerMediaContext
import io.github.dalranor.sunnytv.core.model.SkipSegment
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.HttpPolicy
import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.core.network.SourceException
import io.github.dalranor.sunnytv.core.network.UgreenLanTls
import io.github.dalranor.sunnytv.core.network.bytes
import io.github.dalranor.sunnytv.source.MediaSource
import io.github.dalranor.sunnytv.source.PreparedNextMedia
import io.github.dalranor.sunnytv.source.strm.StrmParser
import io.github.dalranor.sunnytv.source.strm.StrmResolver
import java.time.Instant
import java.util.Collections
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of Emby-style media servers: Emby itself, Jellyfin and Ugreen NAS, told apart by the
 * source's [EmbyProfile]. Every call runs as the signed-in user (config.userId) with the access
 * token stored in config.secret.
 */
class EmbySource(
    override val config: SourceConfig,
    private val http: SafeHttp,
    private val deviceId: String,
) : MediaSource {
    private val base = config.baseUrl.toHttpUrl()
    override val scope = HeaderScope(base.toString(), headers(config.secret, deviceId, config.embyProfile), config.lanTlsCertificate)
    override val supportsMediaFormatPreload: Boolean get() = true
    /**
     * Built on first use from scope and shared by every request of this instance, including the
     * .strm resolver.
     */
    private val client: OkHttpClient by lazy { http.scopedClient(scope) }
    /** Kept, so a .strm resolved ahead for the next episode is handed to its playback. */
    private val strm by lazy { StrmResolver(client) }
    private val user get() = config.userId

    init {
        require(config.kind == SourceKind.EMBY) { "Emby 适配器需要 Emby 来源" }
    }

    /**
     * Each segment is added whole, so slashes inside it are escaped. Query values that are null or
     * print as an empty string are left out, while false and 0 are still sent. For example, query
     * a=null, b=false yields only ?b=false.
     */
    internal fun endpoint(vararg segments: String, query: Map<String, Any?> = emptyMap()): HttpUrl {
        val builder = base.newBuilder()
        segments.forEach(builder::addPathSegment)
        query.forEach { (name, value) ->
            if (value != null && value.toString().isNotEmpty()) builder.addQueryParameter(name, value.toString())
        }
        return builder.build()
    }

    internal suspend fun get(url: HttpUrl): String = call(client, "GET", url)

    private suspend fun post(url: HttpUrl, body: JSONObject? = null): String = call(client, "POST", url, body)

    // ---- views, rows, pages ----

    override suspend fun home(): HomeFeed = coroutineScope {
        // Rows run together and share one warnings list; a failed row becomes a warning, a failed
        // library list fails the whole feed.
        val warnings = Collections.synchronizedList(mutableListOf<String>())
        // The library list is a Deferred of its own because the latest row receives it and may
        // await it. HomeFeed then awaits all four in turn.
        val libraries = async { homeViews() }
        val resume = async { homeRow(warnings) }
        val latest = async { LatestRowBuilder(this@EmbySource, libraries, warnings)(this@coroutineScope) }
        val nextUp = async { NextUpRowBuilder(this@EmbySource, warnings)(this@coroutineScope) }
        HomeFeed(libraries.await(), resume.await(), latest.await(), nextUp.await(), warnings.toList())
    }

    override suspend fun views(): List<MediaEntry> = parsePage(get(endpoint("Users", user, "Views"))).items

    /**
     * The limit is clamped to 1..48, so 0 asks for one item and 100 asks for 48.
     */
    override suspend fun latest(parent: String, limit: Int): List<MediaEntry> =
        parseArray(JSONArray(get(endpoint("Users", user, "Items", "Latest", query = mapOf(
            "ParentId" to parent, "Limit" to limit.coerceIn(1, 48), "Fields" to FIELDS,
        )))))

    /**
     * Lists only videos, searched recursively under parent, with at most 24 returned.
     */
    override suspend fun resume(parent: String): List<MediaEntry> =
        parsePage(get(endpoint("Users", user, "Items", "Resume", query = mapOf(
            "ParentId" to parent, "Limit" to 24, "MediaTypes" to "Video", "Recursive" to true, "Fields" to FIELDS,
        )))).items

    override suspend fun nextUp(): List<MediaEntry> =
        parsePage(get(endpoint("Shows", "NextUp", query = mapOf("UserId" to user, "Limit" to 24, "Fields" to FIELDS)))).items

    /**
     * Reads the 18 newest items through library, shuffles them and keeps 7, so two calls can
     * return different selections.
     */
    override suspend fun recommendations(parent: String, mixed: Boolean): List<MediaEntry> =
        library(parent, sort = "DateCreated", limit = 18, mixed = mixed).items.shuffled().take(7)

    override suspend fun similar(id: String): List<MediaEntry> =
        parsePage(get(endpoint("Items", id, "Similar", query = mapOf("UserId" to user, "Limit" to 12, "Fields" to FIELDS)))).items

    override suspend fun library(
        parent: String,
        start: Int,
        sort: String,
        query: String,
        favorites: Boolean,
        ascending: Boolean,
        foldersOnly: Boolean,
        limit: Int,
        mixed: Boolean,
    ): MediaPage {
        // Ugreen servers sort by name and date only: other sorts read the whole library by name
        // and sort it here.
        if (config.isUgreen && sort !in setOf("DateCreated", "SortName")) {
            // The whole read and sort must finish within 60 seconds. On timeout, withTimeoutOrNull
            // cancels the inner scope and returns null, which becomes a SourceException. Other
            // exceptions thrown inside pass through unchanged.
            return withTimeoutOrNull(60_000) {
                coroutineScope {
                    // A fresh Ref.LongRef starts the character count at zero for this one sort.
                    libraryAllPages(foldersOnly, true, ascending, this@EmbySource, mixed, parent, query, favorites, Ref.LongRef(), sort)
                }
            } ?: throw SourceException("媒体库排序读取超时，请进入较小的文件夹后重试")
        }
        // On other servers, and for name and date sorts on Ugreen, a page is one server request.
        // Its counter is unused because local is false.
        return libraryLoad(foldersOnly, false, ascending, this, mixed, parent, query, favorites, Ref.LongRef(), start, limit, sort)
    }

    /**
     * Also requests media sources and streams, for movies, episodes and videos found recursively
     * and sorted by name. A negative start becomes 0.
     */
    override suspend fun mediaFormatPage(libraryId: String, start: Int, limit: Int): MediaPage =
        mediaFormatPageBody(get(endpoint("Users", user, "Items", query = mapOf(
            "ParentId" to libraryId, "Recursive" to true, "IncludeItemTypes" to "Movie,Episode,Video",
            "StartIndex" to start.coerceAtLeast(0), "Limit" to limit, "SortBy" to "SortName",
            "Fields" to "$FIELDS,MediaSources,MediaStreams",
        ))), limit)

    // ---- items ----

    override suspend fun item(id: String): MediaEntry =
        parseItem(JSONObject(get(endpoint("Users", user, "Items", id, query = mapOf("Fields" to DETAIL_FIELDS)))))

    override suspend fun person(name: String, id: String): MediaEntry? {
        // A known id fetches the person as an item. Otherwise the name is used as a single Persons
        // path segment, and both answers go through parseItem.
        val url = if (id.isNotBlank()) {
            endpoint("Users", user, "Items", id, query = mapOf("Fields" to "Overview"))
        } else {
            endpoint("Persons", name, query = mapOf("UserId" to user))
        }
        return parseItem(JSONObject(get(url)))
    }

    /**
     * Returns movies and series with the newest production year first, 48 per page.
     */
    override suspend fun personWorks(personId: String, start: Int): MediaPage =
        parsePage(get(endpoint("Users", user, "Items", query = mapOf(
            "PersonIds" to personId, "Recursive" to true, "IncludeItemTypes" to "Movie,Series",
            "StartIndex" to start.coerceAtLeast(0), "Limit" to 48,
            "SortBy" to "ProductionYear,SortName", "SortOrder" to "Descending", "Fields" to FIELDS,
        ))))

    /**
     * A series lists its seasons, a season its episodes, and anything else its direct children by
     * name. Seasons without a series id get the series' own id, so later episode lookups can take
     * the Shows route.
     */
    override suspend fun children(item: MediaEntry): List<MediaEntry> = when (item.type) {
        "Series" -> seasons(item.id).map { it.copy(seriesId = it.seriesId.ifBlank { item.id }) }
        "Season" -> ChildrenParser(get(episodesUrl(item.seriesId, item.id, item.id)), this, item)()
        else -> parsePage(get(endpoint("Users", user, "Items", query = mapOf(
            "ParentId" to item.id, "SortBy" to "SortName", "Fields" to FIELDS,
        )))).items
    }

    private suspend fun seasons(series: String): List<MediaEntry> =
        parsePage(get(endpoint("Shows", series, "Seasons", query = mapOf("UserId" to user, "Fields" to FIELDS)))).items

    /**
     * With a series id, episodes come from the Shows route, filtered by season when one is given.
     * Without one, every Episode below parent is read recursively. A null season or parent drops
     * out of the query in endpoint.
     */
    private fun episodesUrl(series: String?, season: String?, parent: String?): HttpUrl =
        if (!series.isNullOrBlank()) {
            endpoint("Shows", series, "Episodes", query = mapOf("UserId" to user, "SeasonId" to season, "Fields" to FIELDS))
        } else {
            endpoint("Users", user, "Items", query = mapOf(
                "ParentId" to parent, "Recursive" to true, "IncludeItemTypes" to "Episode", "Fields" to FIELDS,
            ))
        }

    /**
     * A series yields all its episodes (its season argument is null and left out), a season yields
     * its children, and any other item yields only itself.
     */
    private suspend fun episodes(item: MediaEntry): List<MediaEntry> = when (item.type) {
        "Series" -> parsePage(get(episodesUrl(item.id, null, item.id))).items
        "Season" -> children(item)
        else -> listOf(item)
    }

    /**
     * A null choice from EpisodePlayback.choose, including for an empty list, becomes a
     * SourceException.
     */
    override suspend fun playableEpisode(item: MediaEntry, fromStart: Boolean): MediaEntry =
        EpisodePlayback.choose(episodes(item), fromStart) ?: throw SourceException("此剧集没有可播放的单集")

    override suspend fun playerContext(id: String): PlayerMediaContext {
        val current = item(id)
        // Only an episode with a series id gets neighbours. Its series' episodes are fetched with
        // no season filter, so the ordered list spans every season.
        if (current.type != "Episode" || current.seriesId.isBlank()) return PlayerMediaContext(current)
        val ordered = EpisodePlayback.orderedEpisodes(parsePage(get(episodesUrl(current.seriesId, null, null))).items)
        // An id that is not in the list gives index -1 and no neighbours. The first episode gets
        // previous = getOrNull(-1), which is null.
        val index = ordered.indexOfFirst { it.id == current.id }
        return PlayerMediaContext(
            current = current,
            previous = if (index >= 0) ordered.getOrNull(index - 1) else null,
            next = if (index >= 0) ordered.getOrNull(index + 1) else null,
        )
    }

    /** Intro and credits parts, from the chapter markers the server keeps with the item. */
    fun skipSegments(item: MediaEntry): List<SkipSegment> {
        // Each marker is the start of the first chapter carrying that marker type.
        fun marker(type: String) = item.chapters.firstOrNull { it.markerType == type }?.startMs
        val introStart = marker("IntroStart")
        val introEnd = marker("IntroEnd")
        val credits = marker("CreditsStart")
        return buildList {
            // An intro needs both markers and a positive length.
            if (introStart != null && introEnd != null && introEnd > introStart) add(SkipSegment("Intro", introStart, introEnd))
            // Credits run from their marker to the item's end, and only when the marker lies
            // before that end. A marker at 2_520_000 with a duration of 2_700_000 gives 180 s of
            // credits; a duration of 0 gives none.
            if (credits != null && credits < item.durationMs) add(SkipSegment("Credits", credits, item.durationMs))
        }.sortedWith(SkipSegmentStartComparator())
    }

    // ---- user state ----

    override suspend fun setPlayed(item: MediaEntry, value: Boolean): MediaEntry {
        require(item.sourceId == config.id) { "此条目不属于当前媒体库" }
        val url = endpoint("Users", user, "PlayedItems", item.id)
        // Marking sends POST and unmarking sends DELETE to the same PlayedItems address. An empty
        // answer arrives as {}, so the fallbacks below apply.
        val data = JSONObject(if (value) post(url) else call(client, "DELETE", url))
        // The position falls back to 0 when marking played and to the current one when unmarking.
        // It is turned into ticks and back, so 90_000 ms becomes 900_000_000 ticks and then 90_000
        // ms again.
        return item.copy(
            played = data.optBoolean("Played", value),
            positionMs = ticks(data.optLong("PlaybackPositionTicks", if (value) 0L else item.positionMs * 10_000)),
        )
    }

    override suspend fun setFavorite(item: MediaEntry, value: Boolean): MediaEntry {
        require(item.sourceId == config.id) { "此条目不属于当前媒体库" }
        val url = endpoint("Users", user, "FavoriteItems", item.id)
        // When IsFavorite is missing from the answer, the requested value is kept.
        val data = JSONObject(if (value) post(url) else call(client, "DELETE", url))
        return item.copy(favorite = data.optBoolean("IsFavorite", value))
    }

    override suspend fun canDeleteContent(): Boolean {
        // Ugreen profiles answer false without a request. Otherwise deletion is allowed when the
        // policy enables content deletion or marks an administrator, and refused when Policy is
        // missing.
        if (config.isUgreen) return false
        val policy = JSONObject(get(endpoint("Users", user))).optJSONObject("Policy") ?: return false
        return policy.optBoolean("EnableContentDeletion") || policy.optBoolean("IsAdministrator")
    }

    override suspend fun deleteItem(id: String) {
        // Matches canDeleteContent: a Ugreen source rejects deletion before any request is made.
        require(!config.isUgreen) { "此服务不提供媒体删除操作" }
        call(client, "DELETE", endpoint("Items", id))
    }

    /** A library's id with recursive set refreshes the whole library. */
    override suspend fun refreshMetadata(id: String, recursive: Boolean) {
        require(config.supportsMetadataRefresh) { "此服务暂不支持刷新元数据" }
        // The false flags are sent as false because endpoint only drops nulls and empty strings.
        // The full refresh therefore does not replace all metadata or images.
        post(endpoint("Items", id, "Refresh", query = mapOf(
            "Recursive" to recursive, "MetadataRefreshMode" to "FullRefresh",
            "ImageRefreshMode" to "FullRefresh", "ReplaceAllMetadata" to false, "ReplaceAllImages" to false,
        )))
    }

    // ---- playback ----

    override suspend fun playback(
        item: MediaEntry,
        fromStart: Boolean,
        versionId: String,
        preferServerStream: Boolean,
        audioIndex: Int,
    ): PlaybackRequest {
        require(item.sourceId == config.id && item.isPlayable) { "请选择可播放的媒体条目" }
        // fromStart ignores the saved position. start is in milliseconds and also becomes
        // startPositionMs.
        val start = if (fromStart) 0L else item.positionMs
        val (info, media) = playbackInfo(item, start, versionId, audioIndex, playing = true)
        // The chosen media source must have an Id; it goes into the stream URL, the subtitle URLs
        // and every session report.
        val mediaId = media.text("Id") ?: throw SourceException("服务器没有返回可播放的媒体文件")
        // When the server gives no PlaySessionId, a random UUID is used so that the progress
        // reports still share one session id.
        val playSessionId = info.text("PlaySessionId") ?: UUID.randomUUID().toString()
        // Container may list several formats and only the first counts, so mkv,webm gives mkv.
        val container = media.optString("Container").substringBefore(',')
        // preferServerStream skips the file's own http address so that the server streams the
        // file.
        val direct = if (preferServerStream) null else directAddress(media)
        // The transcoding URL counts only when the server says direct streaming is unsupported. A
        // missing SupportsDirectStream is read as true.
        val transcoding = media.text("TranscodingUrl")?.takeIf { !media.optBoolean("SupportsDirectStream", true) }
        // Order of choice: the direct address, then the transcode, then a static stream of the
        // original file from the Videos route, named stream.mkv when the container is blank.
        val (url, method) = when {
            // A STRM (or any http address) the server keeps as the media's path plays from there.
            direct != null -> (if (StrmParser.looksLikeStrm(direct)) strm.resolve(direct) else direct) to "DirectPlay"
            transcoding != null -> serverUrl(transcoding) to "Transcode"
            else -> endpoint("Videos", item.id, "stream.${container.ifBlank { "mkv" }}", query = mapOf(
                "Static" to true, "MediaSourceId" to mediaId, "PlaySessionId" to playSessionId, "DeviceId" to deviceId,
            )).toString() to "DirectPlay"
        }
        // Transcodes are HLS playlists, so their MIME type is fixed. Other methods take it from
        // the disc-image check or the container.
        val mime = if (method == "Transcode") "application/x-mpegURL" else mime(media)
        val streams = media.optJSONArray("MediaStreams").objects()
        // Only external subtitle streams whose codec is in SUBTITLE_MIMES are offered. The URL
        // takes the stream index, e.g. Videos/{item}/{mediaId}/Subtitles/3/Stream.srt.
        val subtitles = streams.filter { it.optString("Type") == "Subtitle" && it.optBoolean("IsExternal") }.mapNotNull { stream ->
            val codec = stream.optString("Codec").lowercase()
            val subtitleMime = SUBTITLE_MIMES[codec] ?: return@mapNotNull null
            val index = stream.optInt("Index")
            ExternalSubtitle(
                url = endpoint("Videos", item.id, mediaId, "Subtitles", index.toString(), "Stream.$codec").toString(),
                mime = subtitleMime,
                language = stream.optString("Language"),
                title = stream.text("DisplayTitle") ?: stream.optString("Title"),
                id = "emby-sub:$index",
                isDefault = stream.optBoolean("IsDefault"),
            )
        }
        // Badges and tracks come from the same media source that is played, so they describe that
        // version.
        val version = version(media)
        // Duration prefers the source's RunTimeTicks when above zero. The audio index prefers the
        // caller's choice, then the server default, then -1.
        return PlaybackRequest(
            sourceId = config.id,
            url = url,
            title = item.title,
            mimeType = mime,
            scope = scope,
            startPositionMs = start,
            durationMs = ticks(media.optLong("RunTimeTicks")).takeIf { it > 0 } ?: item.durationMs,
            itemKey = item.key,
            embyItemId = item.id,
            mediaSourceId = mediaId,
            playSessionId = playSessionId,
            playMethod = method,
            logo = item.logo,
            formatBadges = version.formatBadges,
            subtitles = subtitles,
            sourceTracks = version.tracks,
            audioStreamIndex = audioIndex.takeIf { it >= 0 } ?: media.optInt("DefaultAudioStreamIndex", -1),
        )
    }

    /** The next episode's direct address (a .strm resolved ahead and kept for its playback), to load it early. */
    override suspend fun prepareNextMedia(item: MediaEntry): PreparedNextMedia? {
        // Calls playbackInfo with playing false, no version and no audio index, so the first media
        // source is read without starting playback.
        val media = playbackInfo(item, item.positionMs, "", -1, playing = false).second
        // Returns null when the file has no http address, when a .strm target cannot be prepared,
        // or when the source has no Id.
        val direct = directAddress(media) ?: return null
        val url = if (StrmParser.looksLikeStrm(direct)) strm.prepareTarget(direct) ?: return null else direct
        val mediaId = media.text("Id") ?: return null
        return PreparedNextMedia(config.id, item.key, mediaId, url, item.positionMs, mime(media), scope)
    }

    /**
     * Uses the same lookup as prepareNextMedia but only prepares the .strm resolver. Returns false
     * when there is no http address.
     */
    override suspend fun prepareNextStrm(item: MediaEntry): Boolean =
        directAddress(playbackInfo(item, item.positionMs, "", -1, playing = false).second)?.let { strm.prepare(it) } ?: false

    /** The server's playback info and its chosen media source ([versionId], else its first). */
    private suspend fun playbackInfo(item: MediaEntry, start: Long, versionId: String, audioIndex: Int, playing: Boolean): Pair<JSONObject, JSONObject> {
        // The body is an empty JSON object and the options go in the query. The start is sent in
        // ticks (90_000 ms gives 900_000_000); a blank version or a negative audio index is left
        // out.
        val info = JSONObject(post(endpoint("Items", item.id, "PlaybackInfo", query = mapOf(
            "UserId" to user, "StartTimeTicks" to start * 10_000, "IsPlayback" to playing,
            "MediaSourceId" to versionId, "AudioStreamIndex" to audioIndex.takeIf { it >= 0 },
        )), JSONObject()))
        val sources = info.optJSONArray("MediaSources").objects()
        // A named version must match an Id exactly; there is no fallback to the first source, and
        // no match throws.
        val media = (if (versionId.isBlank()) sources.firstOrNull() else sources.firstOrNull { it.text("Id") == versionId })
            ?: throw SourceException("服务器没有返回可播放的媒体文件")
        return info to media
    }

    /** The media's path when it is an http(s) address (a .strm's, as the server gives it), else null. */
    private fun directAddress(media: JSONObject): String? =
        media.text("Path")?.takeIf { path -> runCatching { HttpPolicy.validate(path) }.isSuccess }

    private fun mime(media: JSONObject): String? {
        val container = media.optString("Container").substringBefore(',')
        // A disc image, judged from path and container, gets the ISO MIME type. Otherwise
        // MediaLogic.mime maps the first listed container.
        return if (MediaLogic.isDiscImage(media.optString("Path"), container)) "application/x-iso9660-image" else MediaLogic.mime(container)
    }

    private fun serverUrl(path: String): String {
        // Server paths are appended to base after dropping a leading slash. /videos/1/master.m3u8
        // under a base ending in emby/ lands at emby/videos/1/master.m3u8.
        val url = (base.toString() + path.trimStart('/')).toHttpUrl().toString()
        // An address that leaves the base after parsing is refused.
        require(HttpPolicy.isScoped(url, base.toString())) { "服务器返回的播放地址无效" }
        return url
    }

    override suspend fun report(request: PlaybackRequest, event: String, position: Long, paused: Boolean) {
        // Only the three session events are accepted. The event text becomes the path, so
        // Playing/Progress posts to Sessions/Playing/Progress.
        require(event in setOf("Playing", "Playing/Progress", "Playing/Stopped"))
        require(request.sourceId == config.id)
        // Positions are milliseconds turned into ticks, with negatives clamped to zero. A blank
        // play method is sent as DirectPlay.
        val body = JSONObject()
            .put("ItemId", request.embyItemId)
            .put("MediaSourceId", request.mediaSourceId)
            .put("PlaySessionId", request.playSessionId)
            .put("PositionTicks", position.coerceAtLeast(0L) * 10_000)
            .put("IsPaused", paused)
            .put("PlayMethod", request.playMethod.ifBlank { "DirectPlay" })
            .put("CanSeek", true)
        // The audio index and run time are sent only when known, and only progress events say
        // whether the player is paused.
        if (request.audioStreamIndex >= 0) body.put("AudioStreamIndex", request.audioStreamIndex)
        if (request.durationMs > 0) body.put("RunTimeTicks", request.durationMs * 10_000)
        if (event == "Playing/Progress") body.put("EventName", if (paused) "Pause" else "TimeUpdate")
        post(endpoint("Sessions", *event.split('/').toTypedArray()), body)
    }

    /**
     * Width is clamped to 64..3840, the index segment appears only when the artwork has one, and a
     * null tag drops out of the query.
     */
    override fun imageUrl(art: Artwork, width: Int): String =
        endpoint(
            *listOfNotNull("Items", art.itemId, "Images", art.type, art.index?.toString()).toTypedArray(),
            query = mapOf("maxWidth" to width.coerceIn(64, 3840), "tag" to art.tag, "quality" to 90),
        ).toString()

    // ---- artwork ----

    override suspend fun homeArtwork(items: List<MediaEntry>): List<MediaEntry> =
        coroutineScope { HomeArtworkLoader(items, this@EmbySource).load(this) }

    override suspend fun libraryArtwork(items: List<MediaEntry>): List<MediaEntry> {
        // Ugreen sources get their items back unchanged, with no requests.
        if (config.isUgreen) return items
        return coroutineScope {
            // The same three permits and the same episode map are passed to every entry's lookup,
            // so entries of one season can share work.
            val slots = Semaphore(3)
            val episodeArt = ConcurrentHashMap<String, Deferred<List<Artwork>>>()
            items.map { entry ->
                async {
                    // Entries from another source, or of types other than series, season and
                    // episode, pass through unchanged.
                    if (entry.sourceId != config.id || entry.type !in setOf("Series", "Season", "Episode")) return@async entry
                    val art = libraryArtworkResolvedBody(slots, entry, episodeArt, this@coroutineScope)
                    // The first resolved image becomes the backdrop, falling back to the current
                    // one. Candidates are de-duplicated and capped at 24, and awaitAll keeps the
                    // input order.
                    entry.copy(
                        libraryBackdrop = art.firstOrNull() ?: entry.libraryBackdrop,
                        libraryArtworkCandidates = art.distinct().take(24),
                    )
                }
            }.awaitAll()
        }
    }

    /**
     * The item's own images (stills, backdrops, then its poster); landscapeOnly drops those known
     * to be portrait.
     */
    internal fun nativeArtwork(entry: MediaEntry, landscapeOnly: Boolean): List<Artwork> =
        entry.nativeArtworkCandidates.filter { !landscapeOnly || ArtworkDirectionPolicy.knownDirection(it) != true }

    /** Nothing but images known to be portrait; an empty list is not. */
    internal fun hasOnlyKnownPortraitArtwork(art: List<Artwork>): Boolean =
        art.isNotEmpty() && art.all { ArtworkDirectionPolicy.knownDirection(it) == true }

    internal fun hasLandscapeCandidate(entry: MediaEntry): Boolean =
        (listOfNotNull(entry.thumb, entry.backdrop) + entry.nativeArtworkCandidates).any {
            val portrait = ArtworkDirectionPolicy.knownDirection(it)
            portrait == false || (portrait == null && it.type in setOf("Thumb", "Backdrop"))
        }

    /** Landscape episode images first, then the entry's own, so the first one fills a wide card. */
    internal fun completedArtworkDirection(episode: List<Artwork>, native: List<Artwork>): List<Artwork> =
        (episode.filter { ArtworkDirectionPolicy.knownDirection(it) != true } + native).distinct()

    /** The seasons whose images stand for the entry: a series' newest first, an episode's own. */
    internal suspend fun artworkSeasons(entry: MediaEntry): List<MediaEntry> = when (entry.type) {
        "Series" -> seasons(entry.id).sortedByDescending { it.season }
        "Episode" -> if (entry.seriesId.isBlank()) emptyList() else seasons(entry.seriesId).filter {
            // An episode's season matches by seasonId when it has one, otherwise by season number.
            if (entry.seasonId.isNotBlank()) it.id == entry.seasonId else it.season == entry.season
        }
        else -> emptyList()
    }

    /**
     * The arguments are passed to episodesUrl in its own order: series, season, parent.
     */
    internal suspend fun artworkEpisodes(parent: String?, series: String?, season: String?): List<MediaEntry> =
        parsePage(get(episodesUrl(series, season, parent))).items

    /** Milliseconds left until the shared deadline, never negative. */
    internal fun artworkFallbackBudget(deadlineNanos: Long): Long =
        ((deadlineNanos - System.nanoTime()) / 1_000_000).coerceAtLeast(0L)

    // ---- parsing ----

    internal suspend fun parsePage(text: String): MediaPage = parsePageBody(text)

    internal suspend fun parseArray(array: JSONArray): List<MediaEntry> = parseArrayBody(array)

    internal fun parseItem(json: JSONObject): MediaEntry {
        // An item without an id cannot be addressed later, so parsing fails.
        val id = json.text("Id") ?: throw SourceException("服务器返回的条目缺少标识")
        val type = json.optString("Type", "Video")
        val images = json.optJSONObject("ImageTags") ?: JSONObject()
        // own builds artwork from this item's ImageTags. parent builds it only when both
        // Parent{kind}ItemId and Parent{kind}ImageTag are present.
        fun own(kind: String, aspect: Float? = null) = images.text(kind)?.let { Artwork(id, kind, it, aspectRatio = aspect) }
        fun parent(kind: String) = json.text("Parent${kind}ItemId")?.let { parentId ->
            json.text("Parent${kind}ImageTag")?.let { Artwork(parentId, kind, it) }
        }
        // optDouble gives NaN for a missing ratio, and NaN or non-positive ratios become null.
        val primary = own("Primary", json.optDouble("PrimaryImageAspectRatio").toFloat().takeIf { it.isFinite() && it > 0f })
        // A thumb is assumed to be 16:9.
        val thumb = own("Thumb", 16f / 9f)
        // Backdrops keep their position as the image index, which imageUrl puts in the path.
        val backdrops = json.optJSONArray("BackdropImageTags").strings().mapIndexed { index, tag -> Artwork(id, "Backdrop", tag, index) }
        val parentBackdrop = json.text("ParentBackdropItemId")?.let { parentId ->
            json.optJSONArray("ParentBackdropImageTags").strings().firstOrNull()?.let { Artwork(parentId, "Backdrop", it, 0) }
        }
        val seriesId = json.optString("SeriesId")
        val userData = json.optJSONObject("UserData") ?: JSONObject()
        val sources = json.optJSONArray("MediaSources").objects()
        // The first version supplies the item's tracks; without media sources, the item's own
        // MediaStreams are used instead.
        val versions = sources.map(::version)
        val index = json.optInt("IndexNumber")
        // A Season's own IndexNumber is its season number; other items take ParentIndexNumber.
        // inheritedPrimary uses the series poster only when the item has none. Native candidates
        // are ordered thumb, backdrops, primary. canDelete stays null when the key is absent, and
        // an unparsable LastPlayedDate gives 0.
        return MediaEntry(
            id = id,
            sourceId = config.id,
            title = json.optString("Name"),
            type = type,
            overview = json.optString("Overview"),
            year = json.optInt("ProductionYear"),
            rating = json.optDouble("CommunityRating", 0.0).takeIf(Double::isFinite) ?: 0.0,
            durationMs = ticks(json.optLong("RunTimeTicks")),
            positionMs = ticks(userData.optLong("PlaybackPositionTicks")),
            played = userData.optBoolean("Played"),
            favorite = userData.optBoolean("IsFavorite"),
            genres = json.optJSONArray("Genres").strings(),
            primary = primary,
            thumb = thumb ?: parent("Thumb"),
            backdrop = backdrops.firstOrNull() ?: parentBackdrop,
            logo = own("Logo") ?: parent("Logo"),
            seriesId = seriesId,
            season = if (type == "Season") index else json.optInt("ParentIndexNumber"),
            episode = index,
            isFolder = json.optBoolean("IsFolder"),
            banner = own("Banner"),
            collectionType = json.optString("CollectionType"),
            seasonId = json.optString("SeasonId"),
            inheritedPrimary = json.text("SeriesPrimaryImageTag")?.takeIf { primary == null && seriesId.isNotBlank() }
                ?.let { Artwork(seriesId, "Primary", it) },
            nativeArtworkCandidates = listOfNotNull(thumb) + backdrops + listOfNotNull(primary),
            versions = versions,
            tracks = versions.firstOrNull()?.tracks ?: tracks(json.optJSONArray("MediaStreams").objects()),
            contentRating = json.optString("OfficialRating"),
            path = json.optString("Path"),
            lastPlayedAtMs = userData.text("LastPlayedDate")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L,
            canDelete = if (json.has("CanDelete")) json.optBoolean("CanDelete") else null,
            people = json.optJSONArray("People").objects().mapNotNull { person ->
                val name = person.text("Name") ?: return@mapNotNull null
                // An empty person id still yields a person, but without a portrait.
                val personId = person.optString("Id")
                MediaPerson(
                    id = personId,
                    name = name,
                    role = person.text("Role") ?: person.optString("Type"),
                    primary = person.text("PrimaryImageTag")?.takeIf { personId.isNotBlank() }?.let { Artwork(personId, "Primary", it) },
                )
            },
            chapters = json.optJSONArray("Chapters").objects().map {
                // Chapters without a MarkerType become plain Chapter markers, which skipSegments
                // does not use.
                MediaChapter(it.optString("Name"), ticks(it.optLong("StartPositionTicks")), it.text("MarkerType") ?: "Chapter")
            },
        )
    }

    private fun version(media: JSONObject): MediaVersion {
        val streams = media.optJSONArray("MediaStreams").objects()
        // The first video stream gives the size and video badges, and its absence gives width and
        // height 0. For audio, the default internal track is taken, else the first internal one;
        // external audio is skipped.
        val video = streams.firstOrNull { it.optString("Type") == "Video" }
        val audios = streams.filter { it.optString("Type") == "Audio" && !it.optBoolean("IsExternal") }
        val audio = audios.firstOrNull { it.optBoolean("IsDefault") } ?: audios.firstOrNull()
        val container = media.optString("Container")
        return MediaVersion(
            id = media.optString("Id"),
            name = media.optString("Name"),
            width = video?.optInt("Width") ?: 0,
            height = video?.optInt("Height") ?: 0,
            range = video?.optString("VideoRange").orEmpty(),
            size = media.optLong("Size"),
            bitrate = media.optLong("Bitrate"),
            container = container,
            tracks = tracks(streams),
            formatBadges = MediaFormatBadges.detect(
                video = video?.let {
                    MediaFormatBadges.Video(
                        width = it.optInt("Width"),
                        height = it.optInt("Height"),
                        interlaced = it.optBoolean("IsInterlaced"),
                        codec = it.optString("Codec"),
                        ranges = listOfNotNull(it.text("VideoRange"), it.text("VideoRangeType")),
                        transfer = it.optString("ColorTransfer"),
                        bitDepth = it.optInt("BitDepth"),
                        pixelFormat = it.optString("PixelFormat"),
                    )
                },
                audio = audio?.let { MediaFormatBadges.Audio(it.optString("Codec"), it.optString("Profile")) },
                container = container,
                fileName = media.optString("Path"),
            ),
        )
    }

    /**
     * Every stream becomes a track in server order, subtitles and external streams included.
     */
    private fun tracks(streams: List<JSONObject>): List<MediaTrack> = streams.map {
        MediaTrack(
            index = it.optInt("Index"),
            type = it.optString("Type"),
            language = it.optString("Language"),
            title = it.text("DisplayTitle") ?: it.optString("Title"),
            codec = it.optString("Codec"),
            external = it.optBoolean("IsExternal"),
            isDefault = it.optBoolean("IsDefault"),
        )
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * FIELDS is used for list calls. DETAIL_FIELDS adds sources, streams, people and chapters
         * for single-item reads.
         */
        private const val FIELDS = "Overview,Genres,PrimaryImageAspectRatio,ProductionYear,CommunityRating,Path,CanDelete"
        private const val DETAIL_FIELDS = "$FIELDS,OfficialRating,MediaSources,MediaStreams,People,Chapters"
        /** Text a whole-library sort may read before it gives up. */
        private const val MAX_SORT_CHARS = 32L * 1024 * 1024
        /**
         * Codecs outside this map, after lower-casing, produce no external subtitle.
         */
        private val SUBTITLE_MIMES = mapOf(
            "srt" to "application/x-subrip",
            "subrip" to "application/x-subrip",
            "ass" to "text/x-ssa",
            "ssa" to "text/x-ssa",
            "vtt" to "text/vtt",
            "webvtt" to "text/vtt",
        )

        /**
         * The API root of a server address: Jellyfin answers at the address itself, Emby and
         * Ugreen below its "emby" path.
         */
        fun connectionBase(raw: String, profile: EmbyProfile? = EmbyProfile.STANDARD): String {
            // A Jellyfin base is kept as it is, and so is an address whose last non-empty segment
            // is already emby in any case. Any other address gets emby/ with its trailing slash,
            // so a path / becomes /emby/, while /Emby stays.
            val parsed = HttpPolicy.serverBase(raw).toHttpUrl()
            if (profile == EmbyProfile.JELLYFIN) return parsed.toString()
            if (parsed.pathSegments.lastOrNull { it.isNotEmpty() }.equals("emby", ignoreCase = true)) return parsed.toString()
            return parsed.newBuilder().addPathSegment("emby").addPathSegment("").build().toString()
        }

        suspend fun login(
            baseUrl: String,
            sourceName: String,
            username: String,
            password: String,
            http: SafeHttp,
            deviceId: String,
            profile: EmbyProfile?,
        ): SourceConfig {
            // A null profile logs in as a standard Emby server.
            val kind = profile ?: EmbyProfile.STANDARD
            require(username.isNotBlank()) { "请填写媒体库用户名" }
            val base = connectionBase(baseUrl, kind)
            // A Ugreen NAS on a private HTTPS address serves its own certificate: it is read once
            // here and trusted for this address only.
            val certificate = if (kind == EmbyProfile.UGREEN && UgreenLanTls.isLanAddress(base)) {
                // The certificate is read through the plain client before any scoped client exists
                // for this address.
                UgreenLanTls.inspect(base, http.client)
            } else {
                ""
            }
            // The login scope has no token, so headers sends only the client and device details.
            val loginScope = HeaderScope(base, headers("", deviceId, kind), certificate)
            val url = base.toHttpUrl().newBuilder().addPathSegments("Users/AuthenticateByName").build()
            val body = JSONObject().put("Username", username.trim()).put("Pw", password)
            val json = JSONObject(call(http.scopedClient(loginScope), "POST", url, body))
            // The access token and the user id are both required; if either is missing, the login
            // fails.
            val token = json.text("AccessToken") ?: throw SourceException("服务器没有返回登录凭据")
            val userId = json.optJSONObject("User")?.text("Id") ?: throw SourceException("服务器没有返回用户信息")
            // Each login gets a new random source id.
            return SourceConfig(
                id = UUID.randomUUID().toString(),
                kind = SourceKind.EMBY,
                name = sourceName.trim().ifBlank {
                    when (kind) {
                        EmbyProfile.UGREEN -> "绿联云"
                        EmbyProfile.JELLYFIN -> "Jellyfin"
                        EmbyProfile.STANDARD -> "Emby"
                    }
                },
                baseUrl = base,
                userId = userId,
                username = username.trim(),
                secret = token,
                embyProfile = kind,
                serverId = json.optString("ServerId"),
                lanTlsCertificate = certificate,
            )
        }

        /**
         * One page of a library. local marks a page of a whole-library sort, whose reads count
         * against responseChars.
         */
        internal suspend fun libraryLoad(
            foldersOnly: Boolean,
            local: Boolean,
            ascending: Boolean,
            source: EmbySource,
            mixed: Boolean,
            parent: String?,
            query: String?,
            favorites: Boolean,
            responseChars: Ref.LongRef,
            start: Int,
            limit: Int,
            sort: String,
        ): MediaPage {
            val search = query.orEmpty().trim()
            // Mixed libraries and folder lists are browsed level by level; others list their
            // movies and series from every folder.
            val recursive = search.isNotEmpty() || favorites || (!mixed && !foldersOnly)
            // Limit is clamped to 1..200, and SortName is added as a second key, so DateCreated is
            // sent as DateCreated,SortName. IsFolder and the favourites filter are sent only when
            // true.
            val url = source.endpoint("Users", source.user, "Items", query = mapOf(
                "ParentId" to parent,
                "StartIndex" to start.coerceAtLeast(0),
                "Limit" to limit.coerceIn(1, 200),
                "SortBy" to if (sort == "SortName") sort else "$sort,SortName",
                "SortOrder" to if (ascending) "Ascending" else "Descending",
                "Recursive" to recursive,
                "IncludeItemTypes" to when {
                    // Item types are given only for recursive reads, and a search adds episodes to
                    // movies and series.
                    !recursive -> null
                    search.isNotEmpty() -> "Movie,Series,Episode"
                    else -> "Movie,Series,Video"
                },
                "IsFolder" to foldersOnly.takeIf { it },
                "Filters" to "IsFavorite".takeIf { favorites },
                "SearchTerm" to search,
                "Fields" to FIELDS,
            ))
            val text = source.get(url)
            // Whole-library sorts add each page's length to the shared counter. Once the total
            // passes MAX_SORT_CHARS, 32 MiB of characters, the sort stops with an error.
            if (local) {
                responseChars.element += text.length
                if (responseChars.element > MAX_SORT_CHARS) throw SourceException("媒体库排序数据超过安全容量，请进入较小的文件夹后排序")
            }
            return source.parsePage(text)
        }

        private fun headers(token: String, deviceId: String, profile: EmbyProfile): Map<String, String> {
            // The token part is added only when there is one, so a login request carries the
            // client and device alone.
            val authorization = "MediaBrowser Client=\"SunnyTV\", Device=\"Android TV\", DeviceId=\"$deviceId\", Version=\"1.0\"" +
                if (token.isNotBlank()) ", Token=\"$token\"" else ""
            return buildMap {
                put("X-Emby-Authorization", authorization)
                // Jellyfin also receives the same value under Authorization.
                if (profile == EmbyProfile.JELLYFIN) put("Authorization", authorization)
                if (token.isNotBlank()) put("X-Emby-Token", token)
            }
        }

        private suspend fun call(client: OkHttpClient, method: String, url: HttpUrl, body: JSONObject? = null): String {
            val request = Request.Builder().url(url).header("Accept", "application/json")
            // GET and a bodiless DELETE send no body. POST, and DELETE with a body, send the JSON
            // text, or an empty string when body is null.
            when {
                method == "GET" -> request.get()
                method == "DELETE" && body == null -> request.delete()
                else -> request.method(method, (body?.toString() ?: "").toRequestBody(JSON))
            }
            val text = client.bytes(request.build()).decodeToString().trim()
            // Text starting with < is an HTML or XML page rather than a JSON answer, so it is
            // refused. An empty answer becomes {} so that JSONObject can parse it.
            if (text.startsWith("<")) throw SourceException("此地址不是受支持的媒体服务器接口")
            return text.ifEmpty { "{}" }
        }

        /**
         * Server times are 100 ns ticks, and dividing by 10_000 gives milliseconds: 36_000_000_000
         * ticks is 3_600_000 ms. Negative values become 0.
         */
        private fun ticks(value: Long) = (value / 10_000).coerceAtLeast(0L)

        /**
         * Returns null when the key is missing or JSON null, when the value is not a string (a
         * number gives null), or when it is blank.
         */
        private fun JSONObject.text(key: String) =
            if (isNull(key)) null else (opt(key) as? String)?.takeIf(String::isNotBlank)

        /**
         * A missing array gives an empty list, and elements that are not objects are skipped.
         */
        private fun JSONArray?.objects() =
            if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

        /**
         * Keeps only non-blank string elements, in order.
         */
        private fun JSONArray?.strings() =
            if (this == null) emptyList() else (0 until length()).mapNotNull { opt(it) as? String }.filter(String::isNotBlank)
    }
}

/** Runs one home row; a failure leaves the row empty and a warning ending with "$title 暂时不可用". */
internal suspend fun row(warnings: MutableList<String>, title: String, load: suspend () -> List<MediaEntry>): List<MediaEntry> =
    try {
        load()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled home scope stays cancelled rather than
        // becoming a warning.
        throw e
    } catch (e: Exception) {
        warnings += "$title 暂时不可用"
        emptyList()
    }

/** Sorts a whole library read by name: Ugreen's sorts keep entries without the value last. */
internal fun entryPage(items: LinkedHashMap<String, MediaEntry>, sort: String, ascending: Boolean): MediaPage =
    if (MediaLogic.ugreenSorts.any { it.first == sort }) {
        // Sorts listed in MediaLogic.ugreenSorts, matched on their first value, go to the Ugreen
        // page; any other sort goes to the plain one.
        UgreenLibrarySortPage(items, sort, ascending).load()
    } else {
        LibrarySortPage(items, sort, ascending).load()
    }

/** One shared episode lookup per parent, series and season, started when first awaited. */
internal fun ConcurrentHashMap<String, Deferred<List<Artwork>>>.episodeCandidates(
    parent: String,
    series: String,
    season: String,
    scope: CoroutineScope,
    source: EmbySource,
    deadlineNanos: Long,
): Deferred<List<Artwork>> = HomeArtworkLoader.episodeCandidates(this, scope, source, parent, series, season, deadlineNanos)

internal suspend fun seasonCandidatesInner(
    slots: Semaphore,
    entry: MediaEntry,
    source: EmbySource,
    fallback: List<Artwork>,
    series: String,
    deadline: Long,
    episodeRequests: ConcurrentHashMap<String, Deferred<List<Artwork>>>,
    scope: CoroutineScope,
): List<Artwork> {
    // The fallback is wrapped in a mutable reference that seasonCandidates receives in place of
    // the list.
    val retained = Ref.ObjectRef<List<Artwork>?>().apply { element = fallback }
    return source.seasonCandidates(slots, entry, retained, series, deadline, episodeRequests, scope)
}

/**
 * Wraps art in a Ref.ObjectRef and passes it, with this source, the shared episode map and the
 * scope, to resolveLibraryArtwork.
 */
internal suspend fun EmbySource.episodeArtworkLookup(
    entry: MediaEntry,
    deadlineNanos: Long,
    art: List<Artwork>,
    episodeArt: ConcurrentHashMap<String, Deferred<List<Artwork>>>,
    scope: CoroutineScope,
): List<Artwork> = resolveLibraryArtwork(entry, deadlineNanos, Ref.ObjectRef<List<Artwork>>().apply { element = art }, this, episodeArt, scope)

/** Landscape artwork for library cards of series, seasons and episodes. */
internal object LibraryArtworkResolver {
    suspend fun resolve(
        source: EmbySource,
        episodeArt: ConcurrentHashMap<String, Deferred<List<Artwork>>>,
        scope: CoroutineScope,
        entry: MediaEntry,
        deadlineNanos: Long,
        retain: (List<Artwork>) -> Unit,
    ): List<Artwork> {
        // The entry's own artwork, with known-portrait images left out.
        val own = source.nativeArtwork(entry, true)
        // Episodes stop at their own images even when there are none. Other types stop as soon as
        // they have any.
        if (entry.type == "Episode" || own.isNotEmpty()) return own.also(retain)
        // A season has no seasons to search. A series looks through its seasons, newest first.
        val seasons = if (entry.type == "Season") emptyList() else source.artworkSeasons(entry)
        val native = seasons.flatMap { source.nativeArtwork(it, true) }
        // retain receives the seasons' images before any episode fallback, even when the list is
        // empty.
        retain(native)
        if (native.isNotEmpty()) return native
        // The fallback season is the entry itself or the newest season; when there is none, the
        // empty list is returned.
        val season = if (entry.type == "Season") entry else seasons.firstOrNull() ?: return native
        // The series id is the entry's seriesId, its own id for a series, or empty.
        val series = entry.seriesId.ifBlank { if (entry.type == "Series") entry.id else "" }
        // The key joins library, series and season id with NUL characters, so every entry of one
        // season shares one Deferred. ConcurrentHashMap.computeIfAbsent creates at most one per
        // key.
        val episodes = episodeArt.computeIfAbsent("library\u0000$series\u0000${season.id}") {
            scope.async { source.episodeArtworkWithinDeadline(deadlineNanos, season.id, series, season.id) }
        }.await()
        // native is empty at this point, so the result is the episode images that are not known to
        // be portrait, de-duplicated.
        return source.completedArtworkDirection(episodes, native)
    }
}
