/*
 * Saves and restores a bounded JSON snapshot of one source's home screen: feed rows, shelves keyed
 * by source, hero entries and hero mode. write turns a Snapshot into JSON, first with format and
 * version data and again without it if that is too large, stores it atomically under a hashed file
 * name, then deletes the oldest files while the directory is over its limit. read and
 * readFormatEntries parse the file back and give up on a wrong schema, an oversized file, any
 * exception, or an age outside seven days. A shared generation counter lets clear and remove
 * cancel a write begun under an older generation, and every public method locks on the instance.
 */
package io.github.dalranor.sunnytv.core.storage

import android.content.Context
import android.util.AtomicFile
import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.HomeFeed
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaFormatBadge
import io.github.dalranor.sunnytv.core.model.MediaVersion
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.largestMediaVersion
import io.github.dalranor.sunnytv.core.model.mediaFormatBadges
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Small source-scoped startup snapshot; metadata only, never token or URL. */
class StartupCache(context: Context) {
    /**
     * Shelf keys take the form "sourceId:shelfId"; write stores only keys carrying the current
     * source's prefix, and read rebuilds that prefix from the source.
     */
    data class Snapshot(
        val feed: HomeFeed, val shelves: Map<String, List<MediaEntry>>, val hero: List<MediaEntry> = emptyList(),
        val heroMode: String = ""
    )
    /**
     * Holds one JSON file per source identity, named by file().
     */
    private val directory = File(context.cacheDir, "startup-v1")
    /**
     * Callers read this before building a snapshot and pass it back to write; clear and remove
     * increment it, so the stale write is dropped. Volatile lets that read happen without the
     * lock.
     */
    @Volatile var generation = 0L; private set

    /**
     * Decodes without format metadata, so every returned entry has empty versions and
     * formatBadges.
     */
    @Synchronized fun read(source: SourceConfig): Snapshot? = readSnapshot(source, includeFormatMetadata = false)

    /**
     * Flattens hero, latest, resume, nextUp and all shelves (libraries are not included) and keeps
     * playable entries that carry versions or badges; an entry in several rows appears several
     * times, and a missing snapshot gives an empty list.
     */
    @Synchronized fun readFormatEntries(source: SourceConfig): List<MediaEntry> =
        readSnapshot(source, includeFormatMetadata = true)?.let {
        (it.hero + it.feed.latest + it.feed.resume + it.feed.nextUp + it.shelves.values.flatten())
            .filter { entry -> entry.isPlayable && (entry.versions.isNotEmpty() || entry.formatBadges.isNotEmpty()) }
    }.orEmpty()

    /**
     * Any IO or JSON exception, including a missing "saved" field, ends as null through getOrNull.
     */
    private fun readSnapshot(source: SourceConfig, includeFormatMetadata: Boolean): Snapshot? = runCatching {
        // The range 1..MAX_FILE rejects an empty file as well as one over 512 KiB before it is
        // opened.
        val f = file(source); if (!f.exists() || f.length() !in 1..MAX_FILE) return null
        val s = AtomicFile(f).openRead().use { input ->
            val bytes = ByteArrayOutputStream(); val b = ByteArray(8192); var total = 0
            while (true) {
                // The running total is checked again while reading, because the file can grow
                // after the length check; returning null here leaves readSnapshot, and use still
                // closes the stream.
                val n = input.read(b); if (n < 0) break; total += n; if (total > MAX_FILE) return null
                bytes.write(b, 0, n)
            }
            bytes.toString("UTF-8")
        }
        val root = JSONObject(s); val saved = root.getLong("saved")
        // Age is measured against the wall clock, so a save time in the future gives a negative
        // age.
        val age = System.currentTimeMillis() - saved
        // A negative age fails the range as well; a snapshot saved eight days ago is 691,200,000
        // ms old, above the 604,800,000 ms limit, so it gives null.
        if (root.optInt("schema") != 1 || age !in 0..MAX_AGE) return null
        // A duplicate shelf id overwrites the earlier list, while the LinkedHashMap keeps the
        // first insertion position.
        val shelves = LinkedHashMap<String, List<MediaEntry>>(); val ss = root.optJSONArray("shelves") ?: JSONArray()
        // The shelf cap reuses MAX_FORMAT_VERSIONS (8), the same cap write applies.
        repeat(minOf(ss.length(), MAX_FORMAT_VERSIONS)) { i ->
            val o = ss.optJSONObject(i) ?: return@repeat; val id = o.optString("id").take(200)
            if (id.isNotBlank()) shelves[source.id + ":" + id] = decode(
                o.optJSONArray("items"),
                source.id,
                limit = 10,
                includeFormatMetadata = includeFormatMetadata
            )
        }
        // Row limits match those used in encodeSnapshot: hero 7, libraries 40, the other feed rows
        // 20.
        Snapshot(
            HomeFeed(
                entries(
                    root,
                    source,
                    "libraries",
                    limit = 40,
                    includeFormatMetadata = includeFormatMetadata
                ),
                entries(
                    root,
                    source,
                    "resume",
                    includeFormatMetadata = includeFormatMetadata
                ),
                entries(
                    root,
                    source,
                    "latest",
                    includeFormatMetadata = includeFormatMetadata
                ),
                entries(
                    root,
                    source,
                    "next",
                    includeFormatMetadata = includeFormatMetadata
                )
            ), shelves,
            entries(root, source, "hero", limit = 7, includeFormatMetadata = includeFormatMetadata),
            root.optString("heroMode")
        )
    }.getOrNull()

    private fun entries(
        root: JSONObject,
        source: SourceConfig,
        key: String,
        limit: Int = 20,
        includeFormatMetadata: Boolean
    ) =
        decode(root.optJSONArray(key), source.id, limit = limit, includeFormatMetadata = includeFormatMetadata)

    /**
     * A mismatched generation means clear or remove ran after the caller began, so nothing is
     * written.
     */
    @Synchronized fun write(source: SourceConfig, snapshot: Snapshot, expectedGeneration: Long) {
        if (expectedGeneration != generation) return
        runCatching {
            directory.mkdirs()
            // The timestamp is taken on each encode, so the fallback encode stamps its own time.
            val data = encodeSnapshot(snapshot, source, includeFormatMetadata = true)
                .takeIf { it.size <= MAX_FILE } ?: encodeSnapshot(snapshot, source, includeFormatMetadata = false)
            // If even the reduced form exceeds MAX_FILE, the existing file stays as it was.
            if (data.size > MAX_FILE) return
            val atomic = AtomicFile(file(source)); val out = atomic.startWrite()
            // failWrite discards the partial temporary file; the rethrown error is then absorbed
            // by runCatching, as are all other failures here.
            try { out.write(data); atomic.finishWrite(out) }
            catch (error: Exception) { atomic.failWrite(out); throw error }
            // Eviction runs oldest-first by modification time, so the file just written is
            // normally deleted last; a failed delete leaves the total unchanged and the loop
            // continues.
            var total = directory.listFiles().orEmpty().sumOf { it.length() }
            directory.listFiles().orEmpty().sortedBy { it.lastModified() }.forEach {
                if (total > MAX_TOTAL) { val n = it.length(); if (it.delete()) total -= n }
            }
        }
    }

    /**
     * With format metadata off, formatSourceId is null, so encode's match against each entry's
     * non-null sourceId fails and no format fields are written.
     */
    private fun encodeEntries(
        source: SourceConfig,
        includeFormatMetadata: Boolean,
        entries: List<MediaEntry>,
        limit: Int
    ) = encode(
        entries,
        limit,
        formatSourceId = source.id.takeIf { includeFormatMetadata }
    )

    private fun encodeSnapshot(
        snapshot: Snapshot,
        source: SourceConfig,
        includeFormatMetadata: Boolean
    ): ByteArray {
        val root = JSONObject().put("schema", 1).put("saved", System.currentTimeMillis())
            .put(
                "hero",
                encodeEntries(source, includeFormatMetadata, snapshot.hero, limit = 7)
            ).put("heroMode", snapshot.heroMode)
            .put(
                "libraries",
                encodeEntries(
                    source,
                    includeFormatMetadata,
                    snapshot.feed.libraries,
                    limit = 40
                )
            )
            .put(
                "resume",
                encodeEntries(
                    source,
                    includeFormatMetadata,
                    snapshot.feed.resume,
                    limit = 20
                )
            )
            .put(
                "latest",
                encodeEntries(
                    source,
                    includeFormatMetadata,
                    snapshot.feed.latest,
                    limit = 20
                )
            )
            .put(
                "next",
                encodeEntries(
                    source,
                    includeFormatMetadata,
                    snapshot.feed.nextUp,
                    limit = 20
                )
            )
        val shelves = JSONArray()
        // The cap of 8 is applied before the source-prefix filter, so keys from other sources
        // still use up slots.
        snapshot.shelves.entries.take(MAX_FORMAT_VERSIONS).forEach { (key, items) ->
            if (!key.startsWith(source.id + ":")) return@forEach
            // Stored ids drop the prefix, which readSnapshot adds back from the source it is
            // given.
            shelves.put(JSONObject().put("id", key.removePrefix(source.id + ":").take(200))
                .put(
                    "items",
                    encodeEntries(source, includeFormatMetadata, items, limit = 10)
                ))
        }
        return root.put("shelves", shelves).toString().toByteArray(Charsets.UTF_8)
    }

    @Synchronized fun clear() { generation++; directory.listFiles().orEmpty().forEach { it.delete() } }
    @Synchronized fun remove(source: SourceConfig) { generation++; AtomicFile(file(source)).delete() }

    /**
     * The name is a SHA-256 over identity fields joined by NUL characters, written as 64 hex
     * characters; changing any field, such as the username, points to a new file and leaves the
     * old one to eviction or clear.
     */
    private fun file(source: SourceConfig): File {
        val key = listOf(
            source.id,
            source.kind.name,
            source.embyProfile.name,
            source.baseUrl,
            source.userId,
            source.username
        ).joinToString("\u0000")
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        val name = digest.joinToString("") { "%02x".format(it) }
        return File(directory, "$name.json")
    }

    /**
     * org.json removes a key whose value is null, so a missing, non-finite or non-positive ratio
     * simply leaves "ratio" out.
     */
    private fun art(a: Artwork?): JSONObject? = a?.let {
        JSONObject().put("id", it.itemId.take(200)).put("type", it.type.take(32))
            .put("tag", it.tag.take(200)).put("index", it.index)
            .put("ratio", it.aspectRatio?.takeIf(Float::isFinite)?.takeIf { ratio -> ratio > 0f })
    }
    /**
     * Duplicates are dropped before the cap of 32 (8 × 4).
     */
    private fun arts(items: List<Artwork>) = JSONArray().also { array ->
        items.distinct().take(MAX_FORMAT_VERSIONS * 4).forEach { array.put(art(it)) }
    }
    private fun encode(entries: List<MediaEntry>, limit: Int, formatSourceId: String?) = JSONArray().also { array ->
        entries.take(limit).forEach {
            // Strings are truncated to the same lengths decode applies; a non-finite rating
            // becomes 0.0 because JSONObject rejects NaN and infinite numbers.
            val row = JSONObject().put("id", it.id.take(200)).put("title", it.title.take(300))
                .put("type", it.type.take(32)).put("overview", it.overview.take(1_200))
                .put("year", it.year).put("rating", it.rating.takeIf(Double::isFinite) ?: 0.0)
                .put("duration", it.durationMs).put("position", it.positionMs)
                .put("played", it.played).put("favorite", it.favorite).put("folder", it.isFolder)
                .put("collection", it.collectionType.take(32))
                .put("series", it.seriesId.take(200)).put("season", it.season).put("episode", it.episode)
                .put("genres", JSONArray(it.genres.take(3).map { genre -> genre.take(50) }))
                .put("primary", art(it.primary)).put("thumb", art(it.thumb)).put("backdrop", art(it.backdrop))
                .put("logo", art(it.logo)).put("banner", art(it.banner)).put("seasonId", it.seasonId.take(200))
                .put("homeBackdrop", art(it.homeBackdrop)).put("libraryBackdrop", art(it.libraryBackdrop))
                .put("inheritedPrimary", art(it.inheritedPrimary))
            row.put("homeArtworkCandidates", arts(it.homeArtworkCandidates))
                .put("nativeArtworkCandidates", arts(it.nativeArtworkCandidates))
                .put("libraryArtworkCandidates", arts(it.libraryArtworkCandidates))
            // Formats are written only for playable entries from this source whose id was not cut
            // to 200 characters.
            if (formatSourceId == it.sourceId && it.id.length <= 200 && it.isPlayable) {
                encodeFormats(row, it)
            }
            array.put(row)
        }
    }

    private fun encodeFormats(row: JSONObject, entry: MediaEntry) {
        // Without versions, the entry-level badges are stored under "formatBadges" instead of
        // "formatVersions".
        if (entry.versions.isEmpty()) {
            val badges = mediaFormatBadges(entry)
            if (badges.isNotEmpty()) row.put("formatBadges", encodeBadges(badges))
            return
        }
        val primary = largestMediaVersion(entry.versions)
        // If the largest version's id fails the pattern, no version data is written at all.
        if (primary == null || !opaqueVersionId.matches(primary.id)) return

        // The largest version is put first and its second occurrence is dropped by distinctBy; for
        // versions a, b, c with c largest, the order stored is c, a, b, at most 8 and only with
        // matching ids.
        val versions = sequenceOf(primary)
            .plus(entry.versions.asSequence())
            .filter { opaqueVersionId.matches(it.id) }
            .distinctBy(MediaVersion::id)
            .take(MAX_FORMAT_VERSIONS)
            .map { version ->
                JSONObject()
                    .put("id", version.id)
                    .put("width", version.width.coerceAtLeast(0))
                    .put("height", version.height.coerceAtLeast(0))
                    .put("size", version.size.coerceAtLeast(0))
                    .put("bitrate", version.bitrate.coerceAtLeast(0))
                    .put("badges", encodeBadges(mediaFormatBadges(entry, version)))
            }
            .toList()
        row.put("formatVersions", JSONArray(versions))
    }

    /**
     * Badges are stored by enum name, without duplicates and at most 8.
     */
    private fun encodeBadges(badges: List<MediaFormatBadge>) =
        JSONArray(badges.distinct().take(MAX_FORMAT_BADGES).map(MediaFormatBadge::name))

    /**
     * The cap applies to raw array slots before unknown names are dropped, so names no longer in
     * MediaFormatBadge just disappear.
     */
    private fun decodeBadges(badges: JSONArray?): List<MediaFormatBadge> =
        List(minOf(badges?.length() ?: 0, MAX_FORMAT_BADGES)) { index ->
            badges?.optString(index)?.let(badgeByName::get)
        }.filterNotNull().distinct()

    /**
     * Fields that are not stored come back as empty strings and an empty track list; rows whose id
     * fails the pattern are skipped.
     */
    private fun decodeVersions(versions: JSONArray?): List<MediaVersion> = buildList {
        val count = minOf(versions?.length() ?: 0, MAX_FORMAT_VERSIONS)
        repeat(count) { index ->
            val row = versions?.optJSONObject(index) ?: return@repeat
            val id = row.optString("id")
            if (!opaqueVersionId.matches(id)) return@repeat
            add(
                MediaVersion(
                    id = id,
                    name = "",
                    width = row.optInt("width").coerceAtLeast(0),
                    height = row.optInt("height").coerceAtLeast(0),
                    range = "",
                    size = row.optLong("size").coerceAtLeast(0L),
                    bitrate = row.optLong("bitrate").coerceAtLeast(0L),
                    container = "",
                    tracks = emptyList(),
                    formatBadges = decodeBadges(row.optJSONArray("badges"))
                )
            )
        }
    }

    /**
     * The limit counts raw slots before rows that are not objects or have blank ids are removed,
     * so those rows shrink the result; a missing array gives an empty list.
     */
    private fun decode(array: JSONArray?, source: String, limit: Int, includeFormatMetadata: Boolean) = array
        ?.let { value ->
        List(minOf(value.length(), limit)) { index ->
            val row = value.optJSONObject(index) ?: return@List null
            val id = row.optString("id").take(200)
            if (id.isBlank()) return@List null
            val genreArray = row.optJSONArray("genres")
            // The !! on genreArray is reached only when the list size is above zero, which
            // requires a non-null array.
            MediaEntry(id, source, row.optString("title").take(300), row.optString("type").take(32),
                row.optString("overview").take(1_200), row.optInt("year"), row.optDouble("rating", 0.0),
                row.optLong("duration").coerceAtLeast(0), row.optLong("position").coerceAtLeast(0),
                row.optBoolean("played"), row.optBoolean("favorite"),
                List(minOf(genreArray?.length() ?: 0, 3)) { g -> genreArray!!.optString(g).take(50) },
                row.decodeArt("primary"), row.decodeArt("thumb"), row.decodeArt("backdrop"),
                row.decodeArt("logo"), row.optString("series").take(200),
                row.optInt("season"), row.optInt("episode"), isFolder = row.optBoolean("folder"),
                banner = row.decodeArt("banner"),
                collectionType = row.optString("collection").take(32), seasonId = row.optString("seasonId").take(200),
                homeBackdrop = row.decodeArt("homeBackdrop"), libraryBackdrop = row.decodeArt("libraryBackdrop"),
                formatBadges = if (includeFormatMetadata) decodeBadges(row.optJSONArray("formatBadges"))
                else emptyList(),
                homeArtworkCandidates = row.decodeArts("homeArtworkCandidates"),
                libraryArtworkCandidates = row.decodeArts("libraryArtworkCandidates"),
                inheritedPrimary = row.decodeArt("inheritedPrimary"),
                nativeArtworkCandidates = row.decodeArts("nativeArtworkCandidates"),
                versions = if (includeFormatMetadata) decodeVersions(row.optJSONArray("formatVersions"))
                else emptyList()
            )
        }.filterNotNull()
    }.orEmpty()

    /**
     * Only the five listed artwork types are accepted; any other type makes the field null.
     */
    private fun JSONObject.decodeArt(key: String): Artwork? = optJSONObject(key)?.let {
        val type = it.optString("type"); if (type !in setOf("Primary", "Thumb", "Backdrop", "Logo", "Banner"))
        return@let null
        // A missing index stays null and a negative one becomes 0; a missing, non-finite or
        // non-positive ratio becomes null.
        Artwork(it.optString("id").take(200), type, it.optString("tag").take(200),
            if (it.has("index")) it.optInt("index").coerceAtLeast(0) else null,
            it.optDouble("ratio", Double.NaN).toFloat().takeIf { ratio -> ratio.isFinite() && ratio > 0f })
    }
    /**
     * Applies the same rules as decodeArt to each element, capped at 32 slots with duplicates
     * removed after decoding.
     */
    private fun JSONObject.decodeArts(key: String) = optJSONArray(key)?.let { array ->
        List(minOf(array.length(), MAX_FORMAT_VERSIONS * 4)) { index ->
            array.optJSONObject(index)?.let { value ->
                val type = value.optString("type")
                if (type !in setOf("Primary", "Thumb", "Backdrop", "Logo", "Banner")) return@let null
                Artwork(value.optString("id").take(200), type, value.optString("tag").take(200),
                    if (value.has("index")) value.optInt("index").coerceAtLeast(0) else null,
                    value.optDouble("ratio", Double.NaN).toFloat()
                        .takeIf { ratio -> ratio.isFinite() && ratio > 0f })
            }
        }.filterNotNull().distinct()
    } ?: emptyList()

    companion object {
        // MAX_FILE is 524,288 bytes per file and MAX_TOTAL 8,388,608 bytes for the whole
        // directory.
        private const val MAX_FILE = 512L * 1_024L; private const val MAX_TOTAL = 8L * 1_024L * 1_024L
        // Seven days in milliseconds: 604,800,000.
        private const val MAX_AGE = 7L * 24L * 60L * 60L * 1_000L
        // Also serves as the shelf cap and, times four, as the artwork candidate cap.
        private const val MAX_FORMAT_VERSIONS = 8
        private const val MAX_FORMAT_BADGES = 8
        // matches needs the whole id to fit, so ids that are empty, longer than 200 characters, or
        // hold other characters are rejected.
        private val opaqueVersionId = Regex("[A-Za-z0-9_-]{1,200}")
        // Maps stored names back to enum constants; a name with no constant yields null.
        private val badgeByName = MediaFormatBadge.entries.associateBy(MediaFormatBadge::name)
    }
}
