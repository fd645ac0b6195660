/*
 * Implements MediaSource against a FNOS media server's JSON API. Every request goes through the
 * companion's call, which adds a nonce to request bodies, signs the API path into an Authx header,
 * sends the request through a scoped client and unwraps the code/data envelope. Listing, detail
 * and playback methods turn server JSON into MediaEntry, MediaVersion and MediaTrack through
 * parseEntry, versions and tracks. parseEntry, children and rememberEntry fill shared concurrent
 * maps of folder, season-to-series and episode-to-season ids, which later calls read to pick
 * request fields and rebuild parent links. playback stores a PlayState under a random session id;
 * report reads that state, or rebuilds it through restoreState, and removes it after a successful
 * stop report.
 */
package io.github.dalranor.sunnytv.source.fnos

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.EpisodePlayback
import io.github.dalranor.sunnytv.core.model.ExternalSubtitle
import io.github.dalranor.sunnytv.core.model.HeaderScope
import io.github.dalranor.sunnytv.core.model.HomeFeed
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaFormatBadge
import io.github.dalranor.sunnytv.core.model.MediaFormatBadges
import io.github.dalranor.sunnytv.core.model.MediaLogic
import io.github.dalranor.sunnytv.core.model.MediaPage
import io.github.dalranor.sunnytv.core.model.MediaTrack
import io.github.dalranor.sunnytv.core.model.MediaVersion
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.PlayerMediaContext
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.FnosSigning
import io.github.dalranor.sunnytv.core.network.HttpPolicy
import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.core.network.SourceException
import io.github.dalranor.sunnytv.core.network.bytes
import io.github.dalranor.sunnytv.source.MediaSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * One instance serves one configured source. The normalized base URL is computed once, and the id
 * maps fill as entries are parsed, so entries seen on one screen change how later calls from any
 * coroutine build their requests.
 */
class FnosSource(
    override val config: SourceConfig,
    private val http: SafeHttp,
    private val deviceId: String,
) : MediaSource {
    /**
     * connectionBase throws when the configured address contains an /api/ path, so a wrong URL
     * fails at construction rather than on the first request.
     */
    private val base = connectionBase(config.baseUrl).toHttpUrl()
    /**
     * The stored token becomes the Authorization header through headers(), and this scope is
     * reused as the template for every signed request in call.
     */
    override val scope = HeaderScope(base.toString(), headers(config.secret), fnosSubtitleSigning = true)
    /**
     * Ids known to be folders. loadPage uses membership to choose parent_guid over ancestor_guid,
     * to stop excluding grouped videos and to include Episode in the type filter.
     */
    private val folders = ConcurrentHashMap.newKeySet<String>()
    /**
     * Season id to series id, read by parseEntry and children to fill seriesId when the server
     * omits grand_guid and tv_guid.
     */
    private val seasonSeries = ConcurrentHashMap<String, String>()
    /**
     * Episode id to season id, used by playerContext to find sibling episodes when the current
     * episode has no series id.
     */
    private val episodeParents = ConcurrentHashMap<String, String>()
    /**
     * Playback state keyed by playSessionId, written by playback and restoreState and removed
     * after a successful stop report.
     */
    private val sessions = ConcurrentHashMap<String, PlayState>()

    init {
        // A config of any other kind fails here with IllegalArgumentException, before any request
        // is made.
        require(config.kind == SourceKind.FNOS) { "飞牛适配器需要飞牛来源" }
    }

    /**
     * Lets entries built elsewhere feed the same id maps that parseEntry fills. Entries from other
     * sources are ignored so their ids cannot mix into this source's maps, and blank parent ids
     * are never stored.
     */
    override fun rememberEntry(entry: MediaEntry) {
        if (entry.sourceId != config.id) return
        if (entry.type == "Folder") folders.add(entry.id)
        if (entry.type == "Season" && entry.seriesId.isNotBlank()) seasonSeries[entry.id] = entry.seriesId
        if (entry.type == "Episode" && entry.seasonId.isNotBlank()) episodeParents[entry.id] = entry.seasonId
    }

    /**
     * addPathSegment percent-encodes each segment, so a slash inside an id stays inside one
     * segment instead of adding path levels; endpoint("item", id) becomes the base path plus
     * api/v1/item/<id>.
     */
    private fun endpoint(vararg segments: String): HttpUrl {
        val builder = base.newBuilder().addPathSegments("api/v1")
        segments.forEach(builder::addPathSegment)
        return builder.build()
    }

    /**
     * When a budget is given, its read function receives each response's character count, so one
     * ReadBudget can cap the total size across many pages.
     */
    private suspend fun api(
        method: String,
        url: HttpUrl,
        body: JSONObject? = null,
        budget: ReadBudget? = null,
    ): Any? = call(http, scope, method, url, body, { budget?.read(it) })

    private suspend fun get(vararg segments: String): Any? = api("GET", endpoint(*segments))

    private suspend fun post(
        vararg segments: String,
        body: JSONObject,
        budget: ReadBudget? = null,
    ): Any? = api("POST", endpoint(*segments), body, budget)

    /**
     * Accepts only a JSON object payload; an array, a JSON null (already turned into null by call)
     * or a missing payload fails here.
     */
    private fun objectData(data: Any?): JSONObject =
        data as? JSONObject ?: throw SourceException("飞牛影视返回的数据格式不正确")

    private fun arrayData(data: Any?): JSONArray = data as? JSONArray ?: throw SourceException("")

    /**
     * The count limit is checked before any parsing. objects() silently drops elements that are
     * not objects, so a size mismatch after parsing means the array held non-object elements;
     * repeated keys are rejected as well.
     */
    private fun entries(data: Any?) = arrayData(data).let { array ->
        if (array.length() > MAX_ITEMS) throw SourceException("飞牛影视条目数量超过安全上限")
        array.objects().map(::parseEntry).also {
            if (it.size != array.length() || it.map(MediaEntry::key).toSet().size != it.size) {
                throw SourceException("")
            }
        }
    }

    /**
     * Each media library becomes a CollectionFolder. A missing guid fails the whole list. The
     * poster falls back to the first non-blank string in posters. The category is matched
     * case-insensitively, with movie giving movies, mix giving mixed, and unmatched values giving
     * homevideos; duplicates by key keep the first occurrence.
     */
    override suspend fun views(): List<MediaEntry> =
        arrayData(get("mediadb", "list")).objects().map { obj ->
            val guid = obj.text("guid") ?: throw SourceException("")
            val category = obj.optString("category")
            val poster = obj.text("poster") ?: obj.optJSONArray("posters")?.strings()?.firstOrNull()
            MediaEntry(
                id = guid,
                sourceId = config.id,
                title = obj.text("title").orEmpty(),
                type = "CollectionFolder",
                primary = art(guid, "Primary", poster),
                isFolder = true,
                collectionType = when (category.lowercase()) {
                    "movie" -> "movies"
                    "" -> "tvshows"
                    "mix" -> "mixed"
                    else -> "homevideos"
                },
            )
        }.distinctBy(MediaEntry::key)

    /**
     * Only playable entries cost a second request: stream/list supplies the versions and tracks,
     * while folders come back exactly as parsed.
     */
    override suspend fun item(id: String): MediaEntry {
        val entry = parseEntry(objectData(get("item", checkedId(id))))
        if (!entry.isPlayable) return entry
        val streams = streamList(id)
        return entry.copy(
            versions = versions(streams),
            tracks = tracks(streams),
        )
    }

    /**
     * The parent filter runs on raw JSON, before parsing; a blank parent keeps every row. Only
     * playable, unwatched entries with a positive position survive, and at most 32 are returned.
     */
    override suspend fun resume(parent: String): List<MediaEntry> =
        arrayData(get("play", "list")).objects().filter {
            parent.isBlank() || it.text("ancestor_guid") == parent
        }.map(::parseEntry)
            .filter { it.isPlayable && !it.played && it.positionMs > 0 }
            .distinctBy(MediaEntry::key)
            .take(32)

    /**
     * Newest items go through library's server-sorted path. The limit is clamped to 1..48, so a
     * request for 100 returns at most 48 items.
     */
    override suspend fun latest(parent: String, limit: Int) = library(
        parent,
        limit = limit.coerceIn(1, 48),
        sort = "DateCreated",
    ).items

    /**
     * Loads up to the 18 newest items and returns a random 7 of them, so repeated calls can
     * differ.
     */
    override suspend fun recommendations(parent: String, mixed: Boolean) =
        library(parent, sort = "DateCreated", limit = 18, mixed = mixed).items.shuffled().take(7)

    /**
     * Library loading is not guarded, so a failure in views fails the whole feed, while the resume
     * and latest shelves degrade to empty lists with a warning.
     */
    override suspend fun home(): HomeFeed {
        val views = views()
        val failures = mutableListOf<String>()
        // Cancellation is rethrown so coroutine cancellation still propagates; any other exception
        // adds the shelf label to failures and yields an empty shelf.
        suspend fun shelf(label: String, load: suspend () -> List<MediaEntry>): List<MediaEntry> =
            try {
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures += label + ""
                emptyList()
            }
        return HomeFeed(
            libraries = views,
            resume = shelf("") { resume() },
            latest = shelf("") { latest() },
            warnings = failures,
        )
    }

    /**
     * Has three paths: a search, which pages locally; the two server-sorted orders, which page on
     * the server; and every other order, which reads the whole library and sorts it locally.
     */
    override suspend fun library(parent: String, start: Int, sort: String, query: String, favorites: Boolean, ascending: Boolean, foldersOnly: Boolean, limit: Int, mixed: Boolean): MediaPage {
        // Search results are filtered by parent, favorites and folders on the client, so the
        // reported total counts the filtered list. start and limit are applied locally: start 50
        // with limit 20 returns items 50 to 69.
        if (query.isNotBlank()) {
            val url = endpoint("search", "list").newBuilder()
                .addQueryParameter("", query.take(256)).build()
            val result = arrayData(api("GET", url)).objects().filter {
                parent.isBlank() || it.text("ancestor_guid") == parent
            }.map(::parseEntry).filter { !favorites || it.favorite }
                .filter { !foldersOnly || it.isFolder }
                .distinctBy(MediaEntry::key)
            return MediaPage(result.drop(start.coerceAtLeast(0)).take(limit.coerceIn(1, 48)), result.size)
        }
        // Unknown sort names fail with IllegalArgumentException, before any request is sent.
        require(sort in SORTS) { "" }
        val size = limit.coerceIn(1, 48)
        val requested = start.coerceAtLeast(0)
        // The page number comes from the offset and the leftover is dropped from the front. For
        // start 100 and size 48, page 3 covers items 96 to 143, and dropping 4 makes item 100 come
        // first. The total stays the server's total.
        if (sort in setOf("DateCreated", "SortName")) {
            val page = loadPage(parent, requested / size + 1, size, sort, favorites, ascending, foldersOnly, mixed)
            return page.copy(items = page.items.drop(requested % size))
        }
        // Other sorts are not supported by the server, so every page is read and sorted locally.
        return withTimeoutOrNull(60_000) {
            // An insertion-ordered map keeps the server order for the local sort, and its put
            // return value exposes keys repeated across pages.
            val all = linkedMapOf<String, MediaEntry>()
            // One budget is shared by every page of this read, so the combined response text is
            // capped, not each page alone.
            val budget = ReadBudget()
            var total: Int? = null
            var next = 1
            ensureActive()
            // Pages are always read by SortName ascending at 48 per page, whatever order was asked
            // for, so the page boundaries stay the same while the full set is collected.
            var page = loadPage(parent, next++, 48, "SortName", favorites, true, foldersOnly, mixed, budget)
            // The loop continues only while the total stays within 0..10,000 and matches the first
            // page's total. A larger or changing total leaves the loop and ends in the error
            // below.
            while (page.total in 0..10_000 && (total == null || total == page.total)) {
                total = page.total
                // An empty page while items are still missing means the library shrank or shifted
                // while it was being read.
                if (page.items.isEmpty() && all.size < page.total) throw SourceException("")
                page.items.forEach {
                    // A key already collected means items moved between pages during the read, so
                    // the result would be inconsistent.
                    if (all.put(it.key, it) != null) throw SourceException("")
                }
                if (all.size > page.total) throw SourceException("飞牛影视目录数量不一致，请刷新后重试")
                // For a total of 100, pages of 48, 48 and 4 items reach this branch on the third
                // page. A total of 0 returns an empty page at once, after the sort-data check.
                if (all.size >= total) {
                    if (!MediaLogic.hasUgreenSortData(all.values.toList(), sort)) throw SourceException("")
                    return@withTimeoutOrNull MediaPage(
                        MediaLogic.ugreenLocalSort(all.values.toList(), sort, ascending),
                        all.size,
                    )
                }
                // Cancellation is checked before every further page request.
                ensureActive()
                page = loadPage(parent, next++, 48, "SortName", favorites, true, foldersOnly, mixed, budget)
            }
            // Reached when the total exceeds 10,000, is negative or changes between pages.
            throw SourceException("飞牛影视排序目录过大或已变化，请进入较小的媒体库后重试")
        } ?: throw SourceException("飞牛影视排序读取超时，请进入较小的媒体库后重试")
    }

    /**
     * Builds one list request and checks that the server kept to the requested page size and
     * total, so callers can trust that offsets line up.
     */
    private suspend fun loadPage(
        parent: String,
        page: Int,
        size: Int,
        sort: String,
        favorites: Boolean,
        ascending: Boolean,
        foldersOnly: Boolean,
        mixed: Boolean,
        budget: ReadBudget? = null,
    ): MediaPage {
        val body = JSONObject()
            .put("page", page)
            .put("page_size", size)
            .put("sort_column", if (sort == "SortName") "sort_title" else "create_time")
            .put("sort_type", if (ascending) "" else "DESC")
            .put("exclude_grouped_video", if (parent !in folders) 1 else 0)
        if (parent.isNotBlank()) {
            // Known folders are listed by their direct parent and any other parent by ancestry;
            // the id is validated before it goes into the body.
            body.put(if (parent in this@FnosSource.folders) "parent_guid" else "ancestor_guid", checkedId(parent))
        }
        // foldersOnly asks only for directories; episodes are added for mixed views and for known
        // folder parents.
        val resourceTypes = if (foldersOnly) listOf("Directory") else when {
            mixed || parent in this@FnosSource.folders -> listOf("Movie", "", "Directory", "Video", "Episode")
            else -> listOf("Movie", "", "Directory", "Video")
        }
        body.put("tags", JSONObject().put("type", JSONArray(resourceTypes)))
        // Favorites use a separate list endpoint with the same body.
        val result = objectData(post(if (favorites) "favorite" else "item", "list", body = body, budget = budget))
        val array = result.optJSONArray("list") ?: throw SourceException("")
        // Receiving more items than requested would break the offset arithmetic in library, so it
        // is rejected.
        if (array.length() > size) throw SourceException("飞牛影视未遵守分页大小，请检查服务版本")
        val total = result.optInt("total", -1)
        if (total < 0) throw SourceException("")
        // Long arithmetic avoids overflow for large page numbers. For a total of 100 and size 48,
        // page 3 expects 100 - 96 = 4 items and page 4 expects 0 after the clamp.
        val expected = (total.toLong() - (page - 1L) * size).coerceIn(0, size.toLong()).toInt()
        if (array.length() != expected) throw SourceException("飞牛影视分页不完整，请刷新后重试")
        val items = array.objects().map(::parseEntry)
        // Applies the same checks as entries: no dropped non-object elements and no duplicate keys
        // within a page.
        if (items.size != array.length() || items.map(MediaEntry::key).toSet().size != items.size) {
            throw SourceException("")
        }
        return MediaPage(items, total)
    }

    /**
     * Series yield seasons, with each season recorded against the series and missing primary or
     * backdrop art taken from the series. Seasons yield episodes, recorded against the season.
     * Every other type has no children.
     */
    override suspend fun children(entry: MediaEntry) = when (entry.type) {
        "Series" -> entries(get("season", "list", checkedId(entry.id))).map { season ->
            season.also { seasonSeries[it.id] = entry.id }.copy(
                seriesId = entry.id,
                primary = season.primary ?: entry.primary,
                backdrop = season.backdrop ?: entry.backdrop,
            )
        }
        "Season" -> entries(get("episode", "list", checkedId(entry.id))).map { episode ->
            episode.also { episodeParents[it.id] = entry.id }.copy(
                seriesId = entry.seriesId.ifBlank { seasonSeries[entry.id].orEmpty() }.ifBlank { episode.seriesId },
                seasonId = entry.id,
                season = episode.season.takeIf { it > 0 } ?: entry.season,
                backdrop = episode.backdrop ?: entry.backdrop,
            )
        }
        else -> emptyList()
    }

    /**
     * Walks a series season by season; the recursion for each season has its own 60-second limit
     * inside this one. A season skips children, so the episodes are not re-parented, and any other
     * entry is returned as a list of itself.
     */
    private suspend fun episodes(entry: MediaEntry): List<MediaEntry> =
        withTimeoutOrNull(60_000) {
            when (entry.type) {
                "Series" -> children(entry).flatMap { episodes(it) }
                "Season" -> entries(get("episode", "list", checkedId(entry.id)))
                else -> listOf(entry)
            }
        } ?: throw SourceException("飞牛影视单集读取超时，请进入具体一季后重试")

    /**
     * Only series and seasons are accepted; EpisodePlayback.choose picks the episode from the
     * collected list, using fromStart.
     */
    override suspend fun playableEpisode(entry: MediaEntry, fromStart: Boolean): MediaEntry {
        require(entry.type in setOf("Series", "Season"))
        return withTimeoutOrNull(60_000) {
            EpisodePlayback.choose(episodes(entry), fromStart)
        } ?: throw SourceException("此剧集没有可播放的单集，或读取已超时")
    }

    /**
     * Returns only the item for anything other than an episode. For episodes it builds the
     * previous and next neighbours from the ordered episode list.
     */
    override suspend fun playerContext(id: String): PlayerMediaContext {
        val current = item(id)
        if (current.type != "Episode") return PlayerMediaContext(current)
        // The season comes from the cache that parseEntry, children and rememberEntry fill; it is
        // empty if none of them has seen this episode.
        val season = episodeParents[id].orEmpty()
        // A known series loads every season, so neighbours cross season boundaries. Otherwise only
        // the cached season is used, and with neither there are no neighbours.
        val episodes = when {
            current.seriesId.isNotBlank() -> episodes(MediaEntry(
                sourceId = config.id,
                title = "",
                type = "Series",
                id = current.seriesId,
                isFolder = true,
            ))
            season.isNotBlank() -> children(MediaEntry(
                sourceId = config.id,
                title = "",
                type = "Season",
                id = season,
                isFolder = true,
            ))
            else -> emptyList()
        }
        val ordered = EpisodePlayback.orderedEpisodes(episodes)
        // If the current episode is missing from the list, the index is -1 and both neighbours are
        // null.
        val index = ordered.indexOfFirst { it.id == current.id }
        return PlayerMediaContext(
            current = current,
            previous = if (index >= 0) ordered.getOrNull(index - 1) else null,
            next = if (index >= 0) ordered.getOrNull(index + 1) else null,
        )
    }

    /**
     * Only the listed types on this source can be favorited. PUT adds and DELETE removes, and the
     * result is a local copy rather than a refetch.
     */
    override suspend fun setFavorite(entry: MediaEntry, value: Boolean): MediaEntry {
        require(
            entry.sourceId == config.id &&
                entry.type in setOf("Movie", "Series", "Episode", "Video"),
        ) { "此条目不支持收藏" }
        api(if (value) "PUT" else "DELETE", endpoint("item", "favorite"), JSONObject().put("item_guid", checkedId(entry.id)))
        return entry.copy(favorite = value)
    }

    /**
     * POST marks an entry watched and DELETE unmarks it. Marking it watched resets the local
     * position to 0, while unmarking keeps the old position.
     */
    override suspend fun setPlayed(entry: MediaEntry, value: Boolean): MediaEntry {
        require(entry.sourceId == config.id && entry.isPlayable) { "此条目不支持手动已看操作" }
        api(if (value) "POST" else "DELETE", endpoint("item", "watched"), JSONObject().put("item_guid", checkedId(entry.id)))
        return entry.copy(played = value, positionMs = if (value) 0L else entry.positionMs)
    }

    /**
     * Absolute http(s) tags pass HttpPolicy.validate and are returned unchanged. Any other tag is
     * resolved under the server's image endpoint and must stay within the base URL.
     */
    override fun imageUrl(art: Artwork, width: Int): String {
        require(art.tag.isNotBlank()) { "" }
        if (art.tag.startsWith("https://") || art.tag.startsWith("http://")) {
            HttpPolicy.validate(art.tag)
            return art.tag
        }
        val prefix = base.newBuilder().addPathSegments("api/v1/sys/img").build().toString().trimEnd(*charArrayOf())
        var path = art.tag
        val apiPath = base.encodedPath + "api/v1/sys/img"
        // A tag that already carries the image API path has it removed, so the prefix is not
        // doubled in the final URL.
        if (path.startsWith(apiPath)) {
            path = path.removePrefix(apiPath)
        } else if (path.startsWith("")) {
            path = path.removePrefix("")
        }
        // Protocol-relative paths and backslashes are rejected so the built URL cannot point to
        // another host or path form.
        require(!path.startsWith("//") && !path.contains('\\')) { "" }
        val target = "$prefix/${path.trimStart(*charArrayOf())}".toHttpUrl()
        // Checks the final URL against the base, which catches dot segments or encodings that
        // would leave the source's scope.
        require(HttpPolicy.isScoped(target.toString(), base.toString())) { "" }
        val builder = target.newBuilder()
        // The size parameter is added only when the tag does not carry one already, with the width
        // clamped to 64..3840: 5000 becomes 3840 and 10 becomes 64.
        if (target.queryParameter("") == null) builder.addQueryParameter(
            "",
            width.coerceIn(64, 3840).toString(),
        )
        return builder.build().toString()
    }

    /**
     * Resolves the server's chosen version, streams and resume point, then stores a PlayState so
     * that later report calls send the same guids.
     */
    override suspend fun playback(
        entry: MediaEntry,
        fromStart: Boolean,
        versionId: String,
        preferServerStream: Boolean,
        audioIndex: Int,
    ): PlaybackRequest {
        require(entry.sourceId == config.id && entry.isPlayable) { "请选择可播放的飞牛影视条目" }
        // The version guid is sent only when the caller picked one; otherwise the server chooses.
        val info = objectData(post(
            "play", "info",
            body = JSONObject().put("item_guid", checkedId(entry.id)).apply {
                if (versionId.isNotBlank()) put("media_guid", checkedId(versionId))
            },
        ))
        val playItem = info.optJSONObject("item")
        // The request fails only on an explicit can_play of 0 or a non-blank play_error; a missing
        // item object passes.
        if (playItem?.optInt("can_play", 1) == 0 || !playItem?.text("play_error").isNullOrBlank()) {
            throw SourceException("飞牛影视服务器报告此文件当前不可播放，请检查媒体文件和来源权限")
        }
        // The server's chosen version must exist and, if the caller asked for one, must match it
        // exactly.
        val selectedVersion = info.text("media_guid")
            ?: throw SourceException("飞牛影视没有返回可播放的媒体文件")
        if (versionId.isNotBlank() && selectedVersion != versionId) {
            throw SourceException("飞牛影视未采用所选媒体版本，请刷新后重试")
        }
        // Streams are read for the guid the server reports, falling back to the info guid and then
        // to the entry id.
        val liveItem = playItem?.text("guid").orEmpty().ifBlank { info.text("guid").orEmpty().ifBlank { entry.id } }
        val streams = streamList(liveItem)
        val version = versions(streams).find { it.id == selectedVersion }
        val mediaFile = mediaFile(streams.optJSONArray("files").objects(), selectedVersion)
        // Disc images get the ISO type whatever their container; otherwise the type comes from the
        // version's container, and it is null when no version matched.
        val mime = if (MediaLogic.isDiscImage(fileName(mediaFile).orEmpty(), mediaFile?.text("format_name"))) {
            "application/x-iso9660-image"
        } else version?.container?.let(MediaLogic::mime)
        // Streams tagged with another version are removed; untagged streams are kept.
        val selected = filterStreams(streams, selectedVersion)
        val tracks = tracks(selected)
        val video = selected.optJSONArray("video_streams").objects().firstOrNull()
        val audios = selected.optJSONArray("audio_streams").objects()
        // Audio is chosen by the requested stream index, then the default flag, then the first
        // stream.
        val audio = audios.firstOrNull { it.optInt("index", -1) == audioIndex }
            ?: audios.firstOrNull { it.flag("is_default") }
            ?: audios.firstOrNull()
        // Only external subtitles with a recognised codec are offered. Their fnos-sub: id prefix
        // is what report later strips to recover the guid.
        val externalSubtitles = selected.optJSONArray("subtitle_streams").objects()
            .filter { it.flag("is_external") }.mapNotNull { stream ->
                val guid = stream.text("guid") ?: return@mapNotNull null
                val codec = stream.text("format") ?: stream.optString("codec_name")
                val mimeType = subtitleMime(codec) ?: return@mapNotNull null
                ExternalSubtitle(
                    url = endpoint("subtitle", "", checkedId(guid)).toString(),
                    mime = mimeType,
                    language = stream.optString("language"),
                    title = stream.text("title") ?: stream.text("language").orEmpty(),
                    id = "fnos-sub:$guid",
                    isDefault = stream.flag("is_default"),
                )
            }
        // A positive duration from the live item wins over the cached entry's duration.
        val liveDuration = playItem?.let(::parseEntry)?.durationMs?.takeIf { it > 0 }
            ?: entry.durationMs
        // A fresh random session id per playback keeps concurrent playbacks in separate sessions
        // map entries.
        val playSessionId = UUID.randomUUID().toString()
        // Without a matching stream, the guids the server returned in play info are used.
        val selectedVideo = video?.text("guid") ?: info.optString("video_guid")
        val selectedAudio = audio?.text("guid") ?: info.optString("audio_guid")
        // This sentinel is sent as the subtitle guid when the server reports no subtitle.
        val selectedSubtitle = info.text("subtitle_guid") ?: "_no_display_"
        // The video height as text, such as "1080", or empty when it is unknown.
        val selectedDefinition = video?.optInt("height", 0)?.takeIf { it > 0 }?.toString().orEmpty()
        val selectedBitrate = version?.bitrate ?: 0L
        val state = PlayState(
            liveItem, selectedVersion, selectedVideo, selectedAudio, selectedSubtitle,
            selectedDefinition, selectedBitrate, liveDuration,
        )
        sessions[playSessionId] = state
        return PlaybackRequest(
            sourceId = config.id,
            url = endpoint("media", "range", checkedId(selectedVersion)).toString(),
            mimeType = mime,
            scope = scope,
            title = entry.title,
            startPositionMs = if (fromStart) 0L else millis(info.optDouble("", entry.positionMs / 1000.0)),
            subtitles = externalSubtitles,
            embyItemId = liveItem,
            mediaSourceId = selectedVersion,
            playSessionId = playSessionId,
            playMethod = "DirectPlay",
            itemKey = entry.key,
            audioStreamIndex = audioIndex,
            audioTrackIndex = audios.indexOf(audio),
            sourceTracks = tracks,
            durationMs = liveDuration,
            formatBadges = formatBadges(video, audio, mediaFile),
            logo = entry.logo,
        )
    }

    /**
     * Sends one play record for the three supported events. Session state comes from the map, or
     * is rebuilt from the server when the session id is unknown to this instance.
     */
    override suspend fun report(request: PlaybackRequest, event: String, position: Long, paused: Boolean) {
        require(event in setOf("Playing", "Playing/Progress", "Playing/Stopped"))
        require(request.sourceId == config.id)
        val state = sessions[request.playSessionId] ?: restoreState(request)
        val body = JSONObject()
            .put("item_guid", state.item)
            .put("media_guid", state.media)
            .put("video_guid", state.video)
            .put("audio_guid", state.audio)
            .put("subtitle_guid", when {
                // An explicit fnos-sub selection sends its guid, and a "none" preference without a
                // manual choice hides subtitles; otherwise the subtitle chosen at playback start
                // is sent.
                request.subtitleId.startsWith("fnos-sub:") -> request.subtitleId.removePrefix("fnos-sub:")
                request.subtitlePreference == "none" && !request.hasManualSubtitleSelection -> "_no_display_"
                else -> state.subtitle
            })
            .put("resolution", state.resolution)
            .put("bitrate", state.bitrate)
            .put("", position.coerceAtLeast(0) / 1000)
            .put("device_id", deviceId)
            .put("device_name", "SunnyTV")
        // Duration is sent in seconds and only when positive, preferring the request's value over
        // the stored one.
        val duration = request.durationMs.takeIf { it > 0 } ?: state.duration
        if (duration > 0) body.put("duration", duration / 1000)
        post("play", "record", body = body)
        // The session is removed only after the stop record posts successfully; if post throws,
        // the state stays in the map.
        if (event == "Playing/Stopped") sessions.remove(request.playSessionId)
    }

    /**
     * Rebuilds the guids from play info and the stream list when no session exists, then caches
     * the result under the request's session id so later reports skip the requests.
     */
    private suspend fun restoreState(request: PlaybackRequest): PlayState {
        require(request.embyItemId.isNotBlank() && request.mediaSourceId.isNotBlank()) { "" }
        val info = objectData(post("play", "info", body = JSONObject()
            .put("item_guid", checkedId(request.embyItemId))
            .put("media_guid", checkedId(request.mediaSourceId))))
        // A version mismatch means the stored request no longer matches the server, so reporting
        // stops rather than recording against another file.
        if (info.text("media_guid") != request.mediaSourceId) {
            throw SourceException("飞牛影视播放记录版本不匹配，请重新打开影片")
        }
        val streams = filterStreams(streamList(request.embyItemId), request.mediaSourceId)
        val audios = streams.optJSONArray("audio_streams").objects()
        // Uses the same audio choice as playback: the requested index, then the default flag, then
        // the first stream.
        val audio = audios.firstOrNull { it.optInt("index", -1) == request.audioStreamIndex }
            ?: audios.firstOrNull { it.flag("is_default") }
            ?: audios.firstOrNull()
        val video = streams.optJSONArray("video_streams").objects().firstOrNull()
        return PlayState(
            request.embyItemId,
            request.mediaSourceId,
            video?.text("guid") ?: info.optString("video_guid"),
            audio?.text("guid") ?: info.optString("audio_guid"),
            info.text("subtitle_guid") ?: "_no_display_",
            video?.optInt("height", 0)?.takeIf { it > 0 }?.toString().orEmpty(),
            video?.optLong("") ?: 0L,
            request.durationMs,
        ).also { sessions[request.playSessionId] = it }
    }

    /**
     * The server name wins over the caller's name, and the portrait becomes the primary artwork
     * when present.
     */
    override suspend fun person(name: String, id: String): MediaEntry {
        require(id.isNotBlank()) { "飞牛影视未提供此人物的标识" }
        val data = objectData(get("person", checkedId(id)))
        return MediaEntry(
            id = id,
            sourceId = config.id,
            title = data.text("name") ?: name,
            type = "Person",
            overview = data.optString("biography"),
            primary = art(id, "Primary", data.text("profile_path")),
        )
    }

    override suspend fun personWorks(personId: String, start: Int): MediaPage {
        throw IllegalArgumentException("飞牛影视暂不支持人物作品浏览")
    }

    /**
     * The id is validated before it becomes a path segment.
     */
    private suspend fun streamList(id: String) = objectData(get("stream", "list", checkedId(id)))

    /**
     * Counts response characters across one local-sort read and throws once the sum passes 8 ×
     * 1024 × 1024 = 8,388,608.
     */
    private class ReadBudget {
        private var chars = 0L
        fun read(count: Int) {
            chars += count
            if (chars > 8 * 1024 * 1024) throw SourceException("飞牛影视排序数据超过安全容量，请进入较小的媒体库")
        }
    }

    /**
     * The guids and metadata sent with every play record for one session; duration is in
     * milliseconds.
     */
    private data class PlayState(
        val item: String,
        val media: String,
        val video: String,
        val audio: String,
        val subtitle: String,
        val resolution: String,
        val bitrate: Long,
        val duration: Long,
    )

    companion object {
        /**
         * Largest array that entries accepts before parsing.
         */
        private const val MAX_ITEMS = 10_000
        /**
         * Only DateCreated and SortName are sorted by the server in library; the rest go through
         * the local full read.
         */
        val SORTS = setOf("DateCreated", "SortName", "CommunityRating", "ProductionYear", "Runtime", "Random")
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * Normalizes through HttpPolicy.serverBase and refuses /api/ paths, so users enter the
         * server address rather than an API or stream link.
         */
        fun connectionBase(raw: String): String {
            val parsed = HttpPolicy.serverBase(raw).toHttpUrl()
            require(!parsed.encodedPath.contains("/api/")) { "请填写飞牛影视服务器地址，不要填写API或播放链接" }
            val segments = parsed.pathSegments.dropLastWhile(String::isEmpty)
            if (segments.lastOrNull() == "") return parsed.toString()
            return parsed.newBuilder().addPathSegment("").addPathSegment("").build().toString()
        }
        /**
         * Posts the credentials with a scope that has no Authorization header and returns a new
         * config with a random id, the normalized base and the returned token stored as the
         * secret.
         */
        suspend fun login(
            base: String,
            name: String,
            username: String,
            password: String,
            http: SafeHttp,
            deviceId: String,
        ): SourceConfig {
            require(username.isNotBlank()) { "" }
            val normalized = connectionBase(base)
            val loginScope = HeaderScope(normalized, headers(""))
            val url = normalized.toHttpUrl().newBuilder().addPathSegments("api/v1/login").build()
            val body = JSONObject().put("app_name", "trimemedia-web")
                .put("username", username).put("password", password)
            val data = call(http, loginScope, "POST", url, body)
            val response = data as? JSONObject ?: throw SourceException("")
            val token = response.text("token") ?: throw SourceException("")
            return SourceConfig(UUID.randomUUID().toString(), SourceKind.FNOS,
                name.ifBlank { "" }, normalized, username = username, secret = token)
        }
        /**
         * The relay cookie is always sent; Authorization is added only for a non-blank token.
         */
        private fun headers(token: String) = buildMap {
            put("Cookie", "mode=relay")
            if (token.isNotBlank()) put("Authorization", token)
        }
        /**
         * Signs, sends and unwraps one API call. It returns the data payload, or null when data is
         * absent or JSON null, and throws SourceException on transport, format or API errors.
         */
        private suspend fun call(
            http: SafeHttp,
            sourceScope: HeaderScope,
            method: String,
            url: HttpUrl,
            body: JSONObject? = null,
            onRead: (Int) -> Unit = {},
        ): Any? {
            // The nonce is put into the caller's JSONObject itself, and the signature covers this
            // exact body text, or the query data when there is no body.
            val rawBody = body?.apply { put("nonce", FnosAuth.nonce()) }?.toString()
            val query = FnosSigning.queryData(url)
            // The signed path is the suffix starting at the last "/v/api/"; a URL without it is
            // rejected before any network use.
            val index = url.encodedPath.lastIndexOf("/v/api/")
            require(index >= 0) { "飞牛影视API路径无效" }
            val path = url.encodedPath.substring(index)
            val authx = FnosAuth.sign(path, rawBody ?: query)
            // The scoped client is bound to this exact URL without its query and carries the Authx
            // signature alongside the source headers.
            val scopedUrl = url.newBuilder().query(null).build().toString()
            val client = http.scopedClient(sourceScope.copy(
                baseUrl = scopedUrl,
                headers = sourceScope.headers + ("Authx" to authx),
            )).newBuilder().addInterceptor { chain ->
                val current = chain.request()
                // Forces the JSON Accept header on every request leaving the client.
                chain.proceed(current.newBuilder()
                    .header("Accept", "application/json")
                    .build())
            }.addNetworkInterceptor(FnosRedirectInterceptor()).build()
            val request = Request.Builder().url(url).header("Accept", "application/json")
            if (rawBody == null) request.get() else request.method(method, rawBody.toRequestBody(JSON))
            val bytes = try {
                client.bytes(request.build())
            } catch (e: SourceException) {
                // A 404 gets a message about the address, port and reverse proxy; other failures
                // are rethrown unchanged.
                if (e.httpStatus == 404) {
                    throw SourceException("找不到飞牛影视接口，请核对影视地址、端口和反向代理；首版暂不支持访问码网关", 404)
                }
                throw e
            }
            // A body starting with "<" is treated as an HTML page and rejected before JSON
            // parsing.
            val text = bytes.decodeToString().trim().removePrefix("").also {
                if (it.startsWith("<")) throw SourceException("")
            }
            // Cancellation is checked after the download, and the budget is charged before
            // parsing, so an oversized read stops without building its JSON.
            currentCoroutineContext().ensureActive()
            onRead(text.length)
            val json: JSONObject = try {
                JSONObject(text)
            } catch (e: Exception) {
                throw SourceException("飞牛影视接口未返回有效JSON数据，请检查服务地址和版本")
            }
            // A missing code becomes Int.MIN_VALUE, which marks a response that is not from this
            // API. Code 5000 with "invalid sign" points to a signature problem, and any other
            // non-zero code is reported with its number.
            val code = json.optInt("code", Int.MIN_VALUE)
            if (code != 0) {
                if (code == 5000 && json.optString("msg").contains("invalid sign", true)) {
                    throw SourceException("飞牛影视请求签名被拒绝，请检查设备时间和服务版本")
                }
                if (code == Int.MIN_VALUE) {
                    throw SourceException("此地址不是受支持的飞牛影视接口")
                }
                throw SourceException("" + code + "），请检查影视账号、权限或会话是否过期")
            }
            // JSON null data is returned as Kotlin null, which objectData and arrayData then
            // reject.
            val data = json.opt("data")
            return data.takeIf { it != JSONObject.NULL }
        }
        /**
         * Ids must be non-blank, at most 256 characters, free of control characters and not "." or
         * "..", because they become path segments and body values.
         */
        private fun checkedId(id: String): String {
            require(id.isNotBlank() && id.length <= 256 && id.none {
                it.isISOControl() || it in ""
            } && id !in setOf(".", "..")) { "" }
            return id
        }
        /**
         * Returns null for JSON null, for non-string values and for blank strings, so callers can
         * chain fallbacks with ?:.
         */
        private fun JSONObject.text(key: String) =
            if (isNull(key)) null else (opt(key) as? String)?.takeIf(String::isNotBlank)
        /**
         * Treats JSON true or an integer 1 as set; org.json's optInt also accepts numeric strings,
         * so "1" counts too.
         */
        private fun JSONObject.flag(key: String) =
            opt(key) == true || optInt(key, 0) == 1
        /**
         * A missing array gives an empty list, and non-object elements are skipped.
         */
        private fun JSONArray?.objects() =
            if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
        private fun JSONArray.strings() =
            (0 until length()).mapNotNull { opt(it) as? String }.filter(String::isNotBlank)
        /**
         * Converts seconds to milliseconds: 1.5 gives 1500, and NaN, infinite, zero or negative
         * inputs give 0. The cap before multiplying keeps the result within Long range.
         */
        private fun millis(seconds: Double) = if (seconds.isFinite() && seconds > 0)
            (seconds.coerceAtMost(9.223372036854776E15) * 1000).toLong() else 0L
        /**
         * Blank or missing paths give null so MediaEntry has no artwork.
         */
        private fun art(id: String, type: String, path: String?) =
            path?.takeIf(String::isNotBlank)?.let { Artwork(id, type, it) }
        /**
         * Unknown codecs return null, and playback drops those subtitles.
         */
        private fun subtitleMime(codec: String) = when (codec.lowercase()) {
            "subrip", "srt" -> "application/x-subrip"
            "ass", "ssa" -> ""
            "webvtt", "vtt" -> ""
            else -> null
        }
    }

    /**
     * Besides building the entry, this records folder ids and season or episode parents in the
     * shared maps, so every listing teaches later calls about the hierarchy.
     */
    private fun parseEntry(j: JSONObject): MediaEntry {
        val id = j.text("guid") ?: throw SourceException("")
        val type = when (j.optString("type", "Video")) {
            "" -> "Series"
            "Directory", "Folder" -> "Folder"
            "MediaDB" -> "CollectionFolder"
            else -> j.optString("type", "Video")
        }
        val parent = j.text("parent_guid").orEmpty()
        if (type == "Folder") folders.add(id)
        if (type == "Season" && parent.isNotBlank()) seasonSeries[id] = parent
        if (type == "Episode" && parent.isNotBlank()) episodeParents[id] = parent
        // The server's series fields are preferred. Otherwise a season looks itself up in the
        // cache, and an episode looks up the series of its parent season.
        val series = j.text("grand_guid") ?: j.text("tv_guid") ?: when (type) {
            "Season" -> seasonSeries[id]
            "Episode" -> seasonSeries[parent.ifBlank { episodeParents[id].orEmpty() }]
            else -> null
        }.orEmpty()
        // The poster falls back from poster to posters to the first non-blank poster_list string.
        val poster = j.text("poster") ?: j.text("posters") ?: j.optJSONArray("poster_list")?.strings()?.firstOrNull()
        // A seconds duration wins; otherwise runtime counts as minutes, so a runtime of 90 gives
        // 5400 s, or 5,400,000 ms.
        val duration = millis(j.optDouble("duration", 0.0))
            .takeIf { it > 0 } ?: millis(j.optDouble("runtime", 0.0) * 60)
        return MediaEntry(
            id = id,
            sourceId = config.id,
            title = j.text("title") ?: j.text("file_name") ?: j.text("tv_title").orEmpty(),
            type = type,
            overview = j.optString("overview"),
            year = (j.text("release_date") ?: j.text("first_air_date") ?: j.text("") ?: "")
                .take(4).toIntOrNull() ?: 0,
            rating = j.optDouble("vote_average", 0.0).takeIf(Double::isFinite) ?: 0.0,
            durationMs = duration,
            positionMs = millis(j.optDouble("", j.optDouble("watched_ts", 0.0))),
            played = j.flag("watched") || j.flag("is_watched"),
            favorite = j.flag("is_favorite"),
            primary = art(id, "Primary", poster),
            thumb = art(id, "Thumb", j.text("still_path")),
            backdrop = art(id, "Backdrop", j.text("backdrops")),
            logo = art(id, "Logo", j.text("logos")),
            seriesId = series,
            season = j.optInt("season_number"),
            episode = j.optInt("episode_number"),
            isFolder = type in setOf("Series", "Season", "Folder", "CollectionFolder"),
            contentRating = j.optString("content_ratings"),
            seasonId = if (type == "Episode") parent.ifBlank { episodeParents[id].orEmpty() } else "",
        )
    }

    /**
     * Builds one version for each video stream that has a media_guid, deduplicated by id and
     * capped at 20 versions.
     */
    private fun versions(streams: JSONObject): List<MediaVersion> {
        val files = streams.optJSONArray("files").objects()
        return streams.optJSONArray("video_streams").objects().mapNotNull { video ->
            val id = video.text("media_guid") ?: return@mapNotNull null
            val file = mediaFile(files, id)
            val fullName = fileName(file)
            val version = filterStreams(streams, id)
            // Badge audio ignores external tracks and prefers the default-flagged track.
            val audio = version.optJSONArray("audio_streams").objects()
                .filterNot { it.flag("is_external") }
                .let { tracks ->
                    tracks.firstOrNull { it.flag("is_default") } ?: tracks.firstOrNull()
                }
            MediaVersion(
                id = id,
                name = fullName.orEmpty(),
                width = video.optInt("width"),
                height = video.optInt("height"),
                range = video.text("color_range_type") ?: video.optString("color_range"),
                size = file?.optLong("size") ?: 0L,
                bitrate = file?.optLong("bit_rate")?.takeIf { it > 0 } ?: video.optLong(""),
                container = file?.text("format_name")?.substringBefore(',')
                    ?: fullName.orEmpty().substringAfterLast('.', ""),
                tracks = tracks(version),
                formatBadges = formatBadges(video, audio, file),
            )
        }.distinctBy(MediaVersion::id).take(20)
    }

    /**
     * Matches a file by guid or by media_guid; null when none matches.
     */
    private fun mediaFile(files: List<JSONObject>, media: String): JSONObject? =
        files.find { it.text("guid") == media || it.text("media_guid") == media }

    /**
     * Uses file_name, else the last path component with backslashes treated as separators:
     * "D:\a\b.mkv" gives "b.mkv".
     */
    private fun fileName(file: JSONObject?) =
        file?.text("file_name") ?: file?.text("path")?.replace('\\', '/')?.substringAfterLast('/')

    /**
     * External or attached-picture video and external audio are left out before
     * MediaFormatBadges.detect derives the badges.
     */
    private fun formatBadges(
        videoIn: JSONObject?,
        audioIn: JSONObject?,
        file: JSONObject?,
    ): List<MediaFormatBadge> {
        val video = videoIn?.takeUnless { it.flag("is_external") || it.flag("attached_pic") }?.let {
            MediaFormatBadges.Video(
                width = it.optInt("width"),
                height = it.optInt("height"),
                interlaced = it.flag("is_interlaced") ||
                    it.text("field_order") in listOf("tt", "bb", "", ""),
                codec = it.text("codec_name") ?: it.optString("format"),
                ranges = listOfNotNull(it.text("color_range_type"), it.text("")),
                transfer = it.text("color_transfer").orEmpty(),
                bitDepth = it.optInt("bits_per_raw_sample").takeIf { bits -> bits > 0 }
                    ?: it.optInt("bit_depth"),
                pixelFormat = it.text("").orEmpty(),
            )
        }
        val audio = audioIn?.takeUnless { it.flag("is_external") }?.let {
            MediaFormatBadges.Audio(
                codec = it.text("codec_name") ?: it.optString("format"),
                profile = it.text("profile").orEmpty(),
            )
        }
        val container = file?.text("format_name").orEmpty()
        return MediaFormatBadges.detect(
            video = video,
            audio = audio,
            container = container,
            fileName = fileName(file).orEmpty(),
        )
    }

    /**
     * Streams without a media_guid count as shared and are kept for every version; tagged streams
     * must match the version.
     */
    private fun filterStreams(streams: JSONObject, media: String) = JSONObject().apply {
        listOf("video_streams", "audio_streams", "subtitle_streams").forEach { key ->
            put(key, JSONArray(streams.optJSONArray(key).objects().filter {
                it.text("media_guid").isNullOrBlank() || it.text("media_guid") == media
            }))
        }
    }

    /**
     * The stream index falls back to the position within its kind, and a missing title becomes
     * "Audio 2" and so on. Subtitle ids get the fnos-sub: prefix so they match playback's external
     * subtitles and the subtitle id that report strips.
     */
    private fun tracks(streams: JSONObject) = listOf(
        "video_streams" to "Video",
        "audio_streams" to "Audio",
        "subtitle_streams" to "Subtitle",
    ).flatMap { (key, type) ->
        streams.optJSONArray(key).objects().mapIndexed { index, stream ->
            MediaTrack(
                index = stream.optInt("index", index),
                type = type,
                language = stream.optString("language"),
                title = stream.text("title") ?: stream.text("language") ?: "$type ${index + 1}",
                codec = stream.text("codec_name") ?: stream.optString("format"),
                external = stream.flag("is_external"),
                isDefault = stream.flag("is_default"),
                id = stream.text("guid")?.let {
                    if (type == "Subtitle") "fnos-sub:$it" else it
                }.orEmpty(),
            )
        }
    }
}
