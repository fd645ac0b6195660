/*
 * Keeps format badges for media items per source, item and version, in memory and in a size-capped
 * JSON file, and merges them with server-preloaded formats when read. Writers such as record,
 * ingest, removeSource and clear change three insertion-ordered maps under lock, then flush
 * evicts, saves and publishes. publish copies those maps into an immutable VisibleFormats posted
 * to Compose state on the main thread, and the read methods here take no lock. A generation
 * counter, bumped by removeSource and clear, lets writes captured under an older value be dropped.
 * The file is read once by load, first from init on the IO dispatcher.
 */
package io.github.dalranor.sunnytv.core.storage

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaFormatBadge
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.firstEpisodeParents
import io.github.dalranor.sunnytv.core.model.largestMediaVersion
import io.github.dalranor.sunnytv.core.model.mediaFormatBadges
import io.github.dalranor.sunnytv.core.model.mergeKnownMediaFormatBadges
import io.github.dalranor.sunnytv.source.MediaSource
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MediaFormatCache(context: Context) {
    /**
     * Resolved on first access, which comes from load on the IO dispatcher; noBackupFilesDir is
     * excluded from Android auto backup.
     */
    private val file by lazy { AtomicFile(File(context.noBackupFilesDir, "played-media-formats.json")) }
    /**
     * Runs publish's state writes and is handed to preloaded; SupervisorJob keeps one failed child
     * from cancelling the others.
     */
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Guards records, largestVersions, episodeParents, loaded, dirty and changes to generation;
     * every mutating method here holds it.
     */
    internal val lock = Any()
    internal val preloaded = PreloadedMediaFormats(context, main)
    /**
     * Lets only one preloadLibrary call run at a time; it is separate from lock because it is held
     * across suspension points.
     */
    private val preloadMutex = Mutex()
    /**
     * Insertion order is recency: mergeRecord moves played records to the end, and flush evicts
     * from the front, preferring unplayed records, once more than 512 remain.
     */
    private val records = LinkedHashMap<FormatVersionKey, FormatRecord>()
    /**
     * Item to the digest of its largest version id; an entry is dropped when the item's last
     * record is evicted.
     */
    private val largestVersions = LinkedHashMap<FormatItemKey, String>()
    /**
     * Episode item to at most two parent items of the same source, for at most 128 episodes, with
     * the oldest dropped first.
     */
    private val episodeParents = LinkedHashMap<FormatItemKey, Set<FormatItemKey>>()
    /**
     * clear sets this so that load returns at once and never reads the deleted file.
     */
    private var loaded = false
    /**
     * Stays true while changes are unsaved, so a later flush retries the save even with changed
     * false.
     */
    private var dirty = false
    @Volatile
    var generation = 0L
        private set
    /**
     * played is set only by record; ingest stores unplayed records.
     */
    private data class FormatRecord(val badges: List<MediaFormatBadge>, val played: Boolean)

    /**
     * Immutable snapshot built by publish, so readers never see the mutable maps.
     */
    private data class VisibleFormats(
        val versions: Map<FormatVersionKey, List<MediaFormatBadge>> = emptyMap(),
        val latest: Map<FormatItemKey, List<MediaFormatBadge>> = emptyMap(),
        val largestVersions: Map<FormatItemKey, String> = emptyMap(),
        val richest: Map<FormatItemKey, List<MediaFormatBadge>> = emptyMap(),
        val firstEpisodes: Map<FormatItemKey, List<MediaFormatBadge>> = emptyMap()
    )

    /**
     * Written only on the main thread by publish and read without locking.
     */
    private val visible: MutableState<VisibleFormats> = mutableStateOf(VisibleFormats())

    /**
     * Loads the file off the main thread and publishes it, so reads return empty lists until the
     * posted state assignment runs.
     */
    init {
        main.launch(Dispatchers.IO) { synchronized(lock) {
            load()
            publish()
        } }
    }

    /**
     * Preloads server-provided format metadata for a media-server library. Returns
     * [MediaFormatPreloadResult.ALREADY_COMPLETE] when the library was already preloaded.
     */
    internal suspend fun preloadLibrary(
        api: MediaSource,
        libraryId: String,
        onProgress: (MediaFormatPreloadProgress) -> Unit = {}
    ): MediaFormatPreloadResult {
        preloadMutex.withLock {
            // Unsupported when the source can't preload, isn't a media server or the library id is
            // blank.
            if (!api.supportsMediaFormatPreload || !api.config.isMediaServer ||
                libraryId.isBlank()) return MediaFormatPreloadResult.UNSUPPORTED
            val key = CatalogueKey.of(api.config, libraryId)
            // Captured before taking lock; a removeSource or clear in between is caught by the
            // check below.
            val catalogueGeneration = generation
            var marked = false
            try {
                // The block returns a result to end early, or null to go on. marked is set only
                // when begin ran, so the finally block cleans up only a preload this call started.
                withContext(Dispatchers.IO) { synchronized(lock) {
                    if (generation != catalogueGeneration) {
                        return@withContext MediaFormatPreloadResult.INCOMPLETE
                    }
                    when {
                        preloaded.alreadyPreloaded(key) ->
                            return@withContext MediaFormatPreloadResult.ALREADY_COMPLETE
                        else ->
                            preloaded.begin(key)
                    }.also { marked = true }
                    null
                } }?.let { return it }
                // Reports zero progress before any page is fetched.
                onProgress(MediaFormatPreloadProgress(0, 0))
                // Bounded at 240 seconds; a timeout makes withTimeoutOrNull return null, which
                // becomes INCOMPLETE.
                return withTimeoutOrNull(PRELOAD_TIMEOUT_MS) {
                    runPreload(api, libraryId, onProgress, this@MediaFormatCache, catalogueGeneration, key)
                } ?: MediaFormatPreloadResult.INCOMPLETE
            } catch (error: CancellationException) {
                // Rethrown so the caller's cancellation still propagates; withTimeoutOrNull
                // handles its own timeout internally.
                throw error
            } catch (_: Exception) {
                return MediaFormatPreloadResult.INCOMPLETE
            } finally {
                if (marked) {
                    // NonCancellable lets this cleanup run after cancellation. Reads are
                    // invalidated only if no removeSource or clear happened in the meantime.
                    withContext(NonCancellable + Dispatchers.IO) {
                        synchronized(lock) {
                            if (generation == catalogueGeneration) preloaded.invalidateReads(key.source)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns persisted badges merged with preloaded ones, or an empty list for a blank id.
     */
    fun read(
        source: SourceConfig,
        mediaId: String,
        versionId: String? = null
    ): List<MediaFormatBadge> {
        if (mediaId.isBlank()) return emptyList()
        val key = formatVersionKey(source, mediaId, versionId)
        val state = visible.value
        val preloadedFormats = preloaded.read(key.item)
        // Without a version, persisted latest badges win outright; only when there are none is the
        // preloaded largest version used, then the first preloaded entry.
        if (key.version == null) {
            val persisted = state.latest[key.item].orEmpty()
            return persisted.ifEmpty {
                preloadedFormats.firstOrNull { it.largest }?.badges
                    ?: preloadedFormats.firstOrNull()?.badges
                    ?: emptyList()
            }
        }
        // With a version, each preloaded format with exactly this key is merged in, and persisted
        // badges stay on combine's preferred side.
        return preloadedFormats.filter { it.key == key }.fold(state.versions[key].orEmpty()) {
                badges, format -> combine(badges, format.badges)
        }
    }

    /**
     * Returns the format already established for the source's largest file. It deliberately does
     * not promote a richer non-largest version or an episode aggregate.
     */
    fun readLargest(source: SourceConfig, mediaId: String): List<MediaFormatBadge> {
        if (mediaId.isBlank()) return emptyList()
        val item = formatVersionKey(source, mediaId, null).item
        val state = visible.value
        val preloadedFormats = preloaded.read(item)
        // The version comes from the persisted largest digest, else from the preloaded largest
        // entry; with neither, the result falls back as in read without a version.
        val version = state.largestVersions[item]
            ?: preloadedFormats.firstOrNull { it.largest }?.key?.version
            ?: return state.latest[item].orEmpty().ifEmpty {
                preloadedFormats.firstOrNull()?.badges ?: emptyList()
            }
        val key = FormatVersionKey(item, version)
        return preloadedFormats.filter { it.key == key }.fold(state.versions[key].orEmpty()) {
                badges, format -> combine(badges, format.badges)
        }
    }

    /**
     * Returns the most complete set of format badges known for an item across its versions.
     */
    fun readRichest(source: SourceConfig, mediaId: String): List<MediaFormatBadge> =
        readAggregate(source, mediaId, first = false)

    /**
     * Returns the richest format badges recorded for the first episode of a series.
     */
    fun readFirstEpisode(source: SourceConfig, parentId: String): List<MediaFormatBadge> =
        readAggregate(source, parentId, first = true)

    /**
     * Starts from the persisted aggregate and replaces it only with a strictly larger merge of a
     * preloaded format and that version's persisted badges. For example, with a persisted
     * aggregate of 3 badges, a preloaded 4-badge format whose merge yields 5 becomes best, and a
     * later merge of 5 does not replace it.
     */
    private fun readAggregate(
        source: SourceConfig,
        mediaId: String,
        first: Boolean
    ): List<MediaFormatBadge> {
        if (mediaId.isBlank()) return emptyList()
        val item = formatVersionKey(source, mediaId, null).item
        val state = visible.value
        val preloadedFormats = preloaded.read(item, first)
        var best = if (first) state.firstEpisodes[item].orEmpty() else state.richest[item].orEmpty()
        // Visiting the largest preloaded sets first means a tie keeps the earlier, larger input.
        preloadedFormats.sortedByDescending { it.badges.size }.forEach { format ->
            val persisted = state.versions[format.key].orEmpty()
            val merged = combine(persisted, format.badges)
            if (merged.size > best.size) best = merged
        }
        return best
    }

    /**
     * Merges [fallback] into [preferred]; when either side is empty the other one is returned as is.
     */
    private fun combine(
        preferred: List<MediaFormatBadge>,
        fallback: List<MediaFormatBadge>
    ): List<MediaFormatBadge> = when {
        preferred.isEmpty() -> fallback
        fallback.isEmpty() -> preferred
        else -> mergeKnownMediaFormatBadges(preferred, fallback)
    }

    /**
     * Stores badges seen for one played version, plus an optional largest version and
     * first-episode parents. The write is silently dropped when the generation has moved on.
     */
    suspend fun record(
        source: SourceConfig,
        mediaId: String,
        versionId: String?,
        badges: List<MediaFormatBadge>,
        expectedGeneration: Long,
        largestVersionId: String? = null,
        firstEpisodeOf: List<String> = emptyList()
    ) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // A removeSource or clear since the caller captured the generation makes this
                // write stale.
                if (generation != expectedGeneration) return@synchronized
                // Ensures persisted records are merged rather than overwritten if init has not
                // loaded yet.
                load()
                val key = formatVersionKey(source, mediaId, versionId)
                var changed = mergeRecord(key, badges, largestVersionId, played = true)
                if (linkFirstEpisode(source, key.item, firstEpisodeOf)) changed = true
                flush(changed)
            }
        }
    }

    /**
     * Records the format badges of the playable [entries] of [source] and links episodes to their
     * first-episode parents. Returns false when the generation changed or the cache was not saved.
     */
    suspend fun ingest(
        source: SourceConfig,
        entries: Iterable<MediaEntry>,
        expectedGeneration: Long,
        fromStartupSnapshot: Boolean = false
    ): Boolean = withContext(Dispatchers.IO) {
        synchronized(lock) {
            if (generation != expectedGeneration) return@synchronized false
            load()
            var changed = false
            entries.forEach { entry ->
                if (entry.sourceId != source.id || entry.id.isBlank() || !entry.isPlayable) {
                    return@forEach
                }
                // Entries of other sources, blank ids and non-playable entries were skipped above.
                val item = formatVersionKey(source, entry.id, null).item
                val largest = largestMediaVersion(entry.versions)?.id
                // Without a largest version, the item's badges are kept under the version-less
                // key.
                if (largest == null) {
                    val badges = if (entry.versions.size > 1) {
                        mediaFormatBadges(entry, null)
                    } else {
                        mediaFormatBadges(entry)
                    }
                    if (mergeRecord(formatVersionKey(source, entry.id, null), badges, null, false)) {
                        changed = true
                    }
                } else {
                    // From a startup snapshot, no largest version is recorded when the retained one
                    // matches none of the entry's versions.
                    val retainedLargest = if (fromStartupSnapshot) largestVersions[item] else null
                    // Otherwise the computed largest id goes to every version's merge, and
                    // mergeRecord stores its digest.
                    val trustedLargest = largest.takeIf {
                        retainedLargest == null ||
                            entry.versions.any { formatDigest(it.id) == retainedLargest }
                    }
                    // Versions with blank ids are skipped. These merges are unplayed, so stored
                    // badges stay preferred and the record keeps its place in the order.
                    entry.versions.forEach { version ->
                        if (version.id.isBlank()) return@forEach
                        if (
                            mergeRecord(
                                formatVersionKey(source, entry.id, version.id),
                                mediaFormatBadges(entry, version),
                                trustedLargest,
                                false
                            )
                        ) {
                            changed = true
                        }
                    }
                }
                if (linkFirstEpisode(source, item, entry.firstEpisodeParents())) changed = true
            }
            // false here also means the save failed and is still pending.
            flush(changed)
        }
    }

    /**
     * Links parents only for an episode that already has a record, because parents are saved only
     * beside records. The newest parents come first: current {A, B} plus parentIds [C] gives (C,
     * A, B), which the two-parent limit cuts to {C, A}. Removing before putting moves the episode
     * to the end, so eviction past 128 drops the least recently linked one.
     */
    internal fun linkFirstEpisode(
        source: SourceConfig,
        episode: FormatItemKey,
        parentIds: List<String>
    ): Boolean {
        if (parentIds.isEmpty() || records.keys.none { it.item == episode }) return false
        val current = episodeParents[episode].orEmpty()
        val additions = parentIds.filter(String::isNotBlank)
            .map { formatVersionKey(source, it, null).item }.toSet()
        // When every id is blank, additions is empty, current contains it, and nothing changes.
        if (current.containsAll(additions)) return false
        episodeParents.remove(episode)
        episodeParents[episode] = (additions + current).take(MAX_EPISODE_PARENTS).toSet()
        while (episodeParents.size > MAX_FIRST_EPISODES) episodeParents.remove(episodeParents.keys.first())
        return true
    }

    /**
     * Merges badges into one version's record and stores the largest-version digest. Returns true
     * when anything that save or publish reflects changed.
     */
    internal fun mergeRecord(
        key: FormatVersionKey,
        badges: List<MediaFormatBadge>,
        largestVersionId: String?,
        played: Boolean
    ): Boolean {
        val largest = largestVersionId?.takeIf { it.isNotBlank() }?.let { formatDigest(it) }
        // put returns the old value, so an unchanged digest is not a change.
        var changed = largest != null && largestVersions.put(key.item, largest) != largest
        if (badges.isNotEmpty()) {
            val previous = records[key]
            val previousBadges = previous?.badges ?: emptyList()
            // The first argument is the preferred side, as in combine, so a played merge lets new
            // badges lead while an unplayed one keeps the stored badges first.
            val mergedBadges = if (played) mergeKnownMediaFormatBadges(badges, previousBadges)
                else mergeKnownMediaFormatBadges(previousBadges, badges)
            val merged = FormatRecord(
                mergedBadges.take(MAX_BADGES),
                played || previous?.played == true
            )
            // An unchanged played record is still moved to the end of the insertion order.
            if (previous != merged || (played && records.keys.lastOrNull() != key)) {
                // Drops this item's badge-less placeholders, which only carried its largest
                // version.
                records.entries.removeAll { it.key.item == key.item && it.value.badges.isEmpty() }
                // LinkedHashMap keeps a key's position on re-put, so removing first is what moves
                // a played record to the end.
                if (played) records.remove(key)
                records[key] = merged
                changed = true
            }
        } else if (changed && records.keys.none { it.item == key.item }) {
            records[key] = FormatRecord(emptyList(), played)
            changed = true
        }
        return changed
    }

    /**
     * Evicts beyond 512 records, marks the cache dirty, saves if anything is unsaved and publishes
     * on change. Returns true when nothing is left unsaved.
     */
    internal fun flush(changed: Boolean): Boolean {
        if (changed) {
            while (records.size > MAX_VERSIONS) {
                // Takes the oldest unplayed record first; only when all are played is the oldest
                // overall removed.
                val evicted = records.entries.firstOrNull { !it.value.played }?.key ?: records.keys.first()
                records.remove(evicted)
                // Per-item data goes only when the item's last version record leaves.
                if (records.keys.none { it.item == evicted.item }) {
                    largestVersions.remove(evicted.item)
                    episodeParents.remove(evicted.item)
                }
            }
            dirty = true
        }
        // A failed save leaves dirty set for the next flush to retry.
        if (dirty) dirty = !save()
        if (changed) publish()
        return !dirty
    }

    /**
     * Runs on the calling thread and may write the file. Bumping generation first makes pending
     * record, ingest or preload work that holds the old value drop its result.
     */
    fun removeSource(sourceId: String) = synchronized(lock) {
        generation++
        load()
        // Stored keys hold digests, so the id is digested before comparing.
        val source = formatDigest(sourceId)
        preloaded.removeSource(source)
        largestVersions.keys.removeAll { it.source == source }
        episodeParents.keys.removeAll { it.source == source }
        if (records.keys.removeAll { it.item.source == source }) {
            val saved = save()
            dirty = !saved
            // After a failed save the file is deleted, so the removed records aren't loaded at the
            // next start; dirty stays set for a later flush.
            if (!saved) file.delete()
        }
        publish()
    }

    /**
     * Empties memory, preloaded data and the file. dirty is cleared because nothing is left to
     * save.
     */
    fun clear() = synchronized(lock) {
        generation++
        records.clear()
        preloaded.removeSource(null)
        largestVersions.clear()
        episodeParents.clear()
        loaded = true
        dirty = false
        file.delete()
        publish()
    }

    /**
     * Every caller here holds lock. The maps are copied into new ones, so the snapshot shares no
     * mutable map with the cache.
     */
    private fun publish() {
        // Later records overwrite earlier ones, so this holds each item's most recent non-empty
        // record until the played pass below.
        val latest = LinkedHashMap<FormatItemKey, List<MediaFormatBadge>>()
        records.forEach { if (it.value.badges.isNotEmpty()) latest[it.key.item] = it.value.badges }
        records.forEach { entry ->
            // Played records take precedence over other records of the same item.
            if (entry.value.played && entry.value.badges.isNotEmpty()) {
                latest[entry.key.item] = entry.value.badges
            }
        }
        val largestKeys = LinkedHashMap<FormatItemKey, FormatVersionKey>()
        // Example: v1 and v2 each have 3 badges and v2 is largest; v1 is taken first and v2
        // replaces it on the tie, while a v3 with 4 badges would replace either.
        records.forEach { (key, format) ->
            if (format.badges.isEmpty()) return@forEach
            val current = largestKeys[key.item]?.let(records::get)
            val largestVersion = largestVersions[key.item]
            // Keep the record with the most badges; on a tie prefer the item's largest version.
            if (current == null || format.badges.size > current.badges.size ||
                (format.badges.size == current.badges.size && largestVersion != null && key.version == largestVersion)
            ) largestKeys[key.item] = key
        }
        val largest = LinkedHashMap<FormatItemKey, List<MediaFormatBadge>>()
        // Here largest holds each item's richest badges and becomes VisibleFormats.richest.
        largestKeys.forEach { (item, key) -> largest[item] = records.getValue(key).badges }
        val firstEpisodes = LinkedHashMap<FormatItemKey, List<MediaFormatBadge>>()
        // Each parent gets the badges of its richest linked episode. Episodes with no badges are
        // skipped, and ties keep the first episode seen.
        episodeParents.forEach { (episode, parents) ->
            val badges = largest[episode] ?: return@forEach
            parents.forEach { parent ->
                if (badges.size > firstEpisodes[parent].orEmpty().size) firstEpisodes[parent] = badges
            }
        }
        val exact = LinkedHashMap<FormatVersionKey, List<MediaFormatBadge>>()
        // Includes badge-less placeholders, which readers see as empty lists.
        records.forEach { exact[it.key] = it.value.badges }
        val immutable = VisibleFormats(
            exact,
            latest, largestVersions.toMap(), largest, firstEpisodes
        )
        // Posted so the Compose state is written on the main thread; readers see the new snapshot
        // only after this task runs.
        main.launch { visible.value = immutable }
    }

    /**
     * Loads a bounded recent window. Records are appended chronologically, so this retains the
     * newest observations while preserving the same maximum identity budget used during merge.
     */
    internal fun load() {
        if (loaded) return
        // Set before reading, so a missing, unreadable, oversized or malformed file leaves the
        // cache empty and is not retried.
        loaded = true
        val text = try {
            file.openRead().buffered().use { input ->
                // Read one byte past the limit to detect oversized files.
                val buffer = ByteArray(MAX_BYTES + 1)
                var size = 0
                while (size < buffer.size) {
                    val read = input.read(buffer, size, buffer.size - size)
                    if (read == -1) break
                    size += read
                }
                if (size == 0 || size > MAX_BYTES) null else String(buffer, 0, size, Charsets.UTF_8)
            }
        } catch (_: IOException) {
            // openRead on a missing file throws an IOException too.
            return
        } ?: return
        val array = try {
            val root = JSONObject(text)
            // A file with another schema is ignored entirely.
            if (root.optInt("schema") != SCHEMA) return
            root.optJSONArray("records") ?: return
        } catch (_: JSONException) {
            return
        }
        // Only the last 512 records are read: with 600 stored, indexes 88 to 599 are kept.
        val first = maxOf(0, array.length() - MAX_VERSIONS)
        for (index in first until array.length()) {
            val value = array.optJSONObject(index) ?: continue
            val source = value.optString("source").takeIf { digestPattern.matches(it) } ?: continue
            val media = value.optString("media").takeIf { digestPattern.matches(it) } ?: continue
            // A present but malformed version skips the whole record. org.json's put drops null
            // values, so version-less records are saved without this key.
            val version = if (value.has("version")) {
                value.optString("version").takeIf { digestPattern.matches(it) } ?: continue
            } else null
            val badgesArray = value.optJSONArray("badges") ?: continue
            // Reads at most 8 names, drops unknown names and removes duplicates.
            val badges = buildList(minOf(badgesArray.length(), MAX_BADGES)) {
                for (badgeIndex in 0 until minOf(badgesArray.length(), MAX_BADGES)) {
                    badgeByName[badgesArray.optString(badgeIndex)]?.let(::add)
                }
            }.distinct()
            val item = FormatItemKey(source, media)
            val largest = value.optString("largestVersion").takeIf { digestPattern.matches(it) }
            largest?.let { largestVersions[item] = it }
            // A record with no known badges is kept only to carry its largest version.
            if (badges.isNotEmpty() || largest != null) {
                // Records saved without a played flag count as played.
                records[FormatVersionKey(item, version)] = FormatRecord(badges, value.optBoolean("played", true))
                val parents = value.optJSONArray("episodeParents")
                // Parents are rebuilt with the record's own source, since only their media ids are
                // saved; no further episodes are added once 128 are held.
                if (parents != null && episodeParents.size < MAX_FIRST_EPISODES) {
                    episodeParents[item] = (0 until minOf(parents.length(), MAX_EPISODE_PARENTS)).mapNotNull {
                        parents.optString(it).takeIf(digestPattern::matches)?.let { parent ->
                            FormatItemKey(source, parent)
                        }
                    }.toSet()
                }
            }
        }
    }

    /**
     * Returns false when the data exceeds MAX_BYTES even without parents, or when the write fails;
     * flush then keeps dirty set.
     */
    private fun save(): Boolean {
        // With nothing to keep, the file is removed rather than written as an empty list.
        if (records.isEmpty()) {
            file.delete()
            return true
        }
        var bytes = saveBytes(withEpisodeParents = true)
        // Retry without the optional episode parents when the file would be too large.
        if (bytes.size > MAX_BYTES) bytes = saveBytes(withEpisodeParents = false)
        if (bytes.size > MAX_BYTES) return false
        return try {
            // AtomicFile writes to a separate file and swaps it in on finishWrite; failWrite
            // discards the partial write and keeps the old file.
            val output = file.startWrite()
            try {
                output.write(bytes)
                file.finishWrite(output)
                true
            } catch (error: IOException) {
                file.failWrite(output)
                throw error
            }
        } catch (_: IOException) {
            false
        }
    }

    /**
     * Writes records in insertion order, which load relies on to keep the newest 512.
     * largestVersion repeats on every record of an item, while parents are written once, on the
     * item's first record, by removing them from remainingParents.
     */
    private fun saveBytes(withEpisodeParents: Boolean): ByteArray {
        val remainingParents =
            if (withEpisodeParents) episodeParents.toMutableMap() else mutableMapOf()
        val array = JSONArray()
        records.forEach { (key, format) ->
            array.put(JSONObject().put("source", key.item.source).put("media", key.item.media)
                .put("version", key.version).put("badges", JSONArray(format.badges.map { it.name }))
                .put("played", format.played).put("largestVersion", largestVersions[key.item]).apply {
                    remainingParents.remove(key.item)?.let {
                        put("episodeParents", JSONArray(it.map(FormatItemKey::media)))
                    }
                })
        }
        return JSONObject().put("schema", SCHEMA).put("records", array).toString()
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * MAX_BYTES is 262,144 bytes and PRELOAD_TIMEOUT_MS is four minutes.
     */
    private companion object {
        const val MAX_VERSIONS = 512
        const val MAX_BADGES = 8
        const val MAX_FIRST_EPISODES = 128
        const val MAX_EPISODE_PARENTS = 2
        const val MAX_BYTES = 256 * 1024
        const val PRELOAD_MAX_ITEMS = 50_000
        const val PRELOAD_PAGE_SIZE = 48
        const val PRELOAD_PAGE_INTERVAL_MS = 120L
        const val PRELOAD_TIMEOUT_MS = 240_000L
        const val SCHEMA = 1
        /**
         * Every source, media, version, largest-version and parent value must match this
         * 43-character pattern to be loaded.
         */
        val digestPattern = Regex("[A-Za-z0-9_-]{43}")
        /**
         * Badges are saved by enum name and mapped back by name on load, so names no longer in the
         * enum are dropped.
         */
        val badgeByName = MediaFormatBadge.entries.associateBy { it.name }
    }
}
