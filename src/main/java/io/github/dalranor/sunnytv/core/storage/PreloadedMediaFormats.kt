/*
 * Keeps a SQLite cache of media format badges per catalogue item and serves it to readers without
 * blocking them. Writers call begin to clear a catalogue's rows, then call writePage once per
 * page. The page marked complete also records the catalogue in the libraries table, which
 * alreadyPreloaded checks. Readers call read, which answers from an in-memory LRU map, or returns
 * empty and runs the query on the IO dispatcher, storing the rows under readLock on the main
 * thread. invalidateReads and removeSource bump global or per-source generation counters, so
 * results from queries running during an invalidation are discarded and queried again.
 */
package io.github.dalranor.sunnytv.core.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaFormatBadge
import io.github.dalranor.sunnytv.core.model.MediaVersion
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.firstEpisodeParents
import io.github.dalranor.sunnytv.core.model.largestMediaVersion
import io.github.dalranor.sunnytv.core.model.mediaFormatBadges
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The in-memory fields below are read and written only under readLock, and results reach
 * composables through Compose state.
 */
internal class PreloadedMediaFormats(
    context: Context,
    private val main: CoroutineScope,
) {
    companion object {
        /**
         * Cap on cached lookups; past it the least recently read entry is dropped, so the 1025th
         * distinct lookup evicts the oldest.
         */
        private const val MAX_VISIBLE_LOOKUPS = 1024
        /**
         * Maps stored badge names back to enum values; a name with no matching entry is dropped on
         * read instead of failing.
         */
        private val badgesByName = MediaFormatBadge.entries.associateBy(MediaFormatBadge::name)
    }

    /**
     * Code paths that only check or clear test for this file first, so they never open the helper
     * and create an empty database.
     */
    private val file = File(context.noBackupFilesDir, "library-media-formats.db")
    /**
     * Opened lazily on first use; at schema version 1 there is nothing to migrate.
     */
    private val database by lazy {
        object : SQLiteOpenHelper(context, file.absolutePath, null, 1) {
            override fun onCreate(database: SQLiteDatabase) {
                // One row per catalogue (account, library) whose preload finished;
                // alreadyPreloaded tests for it.
                database.execSQL(
                    """
                    CREATE TABLE libraries (
                        source TEXT NOT NULL, account TEXT NOT NULL, library TEXT NOT NULL,
                        PRIMARY KEY(account,library)
                    )
                    """.trimIndent(),
                )
                // One row per stored item version; version is an empty string when the row covers
                // the whole item, and parent1/parent2 hold up to two hashed first-episode parents.
                database.execSQL(
                    """
                    CREATE TABLE formats (
                        source TEXT NOT NULL, account TEXT NOT NULL, library TEXT NOT NULL,
                        item TEXT NOT NULL, version TEXT NOT NULL, largest INTEGER NOT NULL,
                        badges TEXT NOT NULL, parent1 TEXT, parent2 TEXT,
                        PRIMARY KEY(account,library,item,version)
                    )
                    """.trimIndent(),
                )
                // These three indexes match the two query shapes in query: by item, and by either
                // parent column.
                database.execSQL("CREATE INDEX formats_item ON formats(source,item)")
                database.execSQL("CREATE INDEX formats_parent1 ON formats(source,parent1)")
                database.execSQL("CREATE INDEX formats_parent2 ON formats(source,parent2)")
            }

            override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
    }
    /**
     * Taken on IO threads and on the main thread, and re-entered by read's retry, which works
     * because JVM monitors are reentrant.
     */
    private val readLock = Any()
    /**
     * Bumped by a global invalidation; epochFor pairs it with a per-source counter.
     */
    private var epoch = 0L
    /**
     * Cleared by a global invalidation, so a source added here afterwards was invalidated on its
     * own since then.
     */
    private val sourceEpochs = mutableMapOf<String, Long>()
    /**
     * Sources with at least one formats row; read returns empty at once for any other source, and
     * as Compose state it makes callers run again when it changes.
     */
    private val availableSources: MutableState<Set<String>> = mutableStateOf(emptySet())
    /**
     * As a snapshot state map, a composable that read a missing entry is recomposed when the entry
     * is stored.
     */
    private val lookups = mutableStateMapOf<Lookup, List<PreloadedFormat>>()
    /**
     * First element is the least recently read lookup.
     */
    private val lookupOrder = LinkedHashSet<Lookup>()
    /**
     * Lookups with a query in flight, so repeated reads before it finishes start only one query.
     */
    private val pending = mutableSetOf<Lookup>()

    init {
        // Loads availableSources from an existing file; until this finishes, read returns empty
        // for every source.
        main.launch(Dispatchers.IO) { invalidateReads() }
    }

    /**
     * Returns cached rows, or an empty list while rows are fetched; the caller sees real rows on a
     * later call.
     */
    fun read(item: FormatItemKey, firstEpisode: Boolean = false): List<PreloadedFormat> {
        val lookup = Lookup(item, firstEpisode)
        synchronized(readLock) {
            if (item.source !in availableSources.value) return emptyList()
            // A hit moves the lookup to the end of lookupOrder, making it the most recently used.
            lookups[lookup]?.let {
                lookupOrder.remove(lookup)
                lookupOrder += lookup
                return it
            }
            if (pending.add(lookup)) {
                // Snapshot of the global and per-source counters, compared after the query to
                // detect an invalidation in between.
                val generation = epochFor(item.source)
                main.launch(Dispatchers.IO) {
                    val option = query(lookup)
                    // Results are applied under readLock so they cannot interleave with
                    // invalidateReads' cleanup.
                    withContext(Dispatchers.Main) { synchronized(readLock) {
                        // Drop the result and query again if the source was invalidated while the query ran.
                        if (epochFor(item.source) == generation) {
                            pending -= lookup
                            lookups[lookup] = option
                            lookupOrder += lookup
                            // Evict the least recently used lookups.
                            while (lookupOrder.size > MAX_VISIBLE_LOOKUPS) {
                                // LinkedHashSet keeps insertion order, so first() is the entry not
                                // read for longest.
                                val oldest = lookupOrder.first()
                                lookupOrder.remove(oldest)
                                lookups.remove(oldest)
                            }
                        } else {
                            pending -= lookup
                            // Returns empty again if the source has lost its rows meanwhile;
                            // otherwise it serves or queues a fresh lookup.
                            read(lookup.item, lookup.firstEpisode)
                        }
                    } }
                }
            }
        }
        return emptyList()
    }

    /**
     * Normal lookups return the item's own rows, and firstEpisode lookups return rows whose
     * parent1 or parent2 is the item. Both are ordered by account then library, and any SQLite
     * error yields an empty list.
     */
    private fun query(lookup: Lookup): List<PreloadedFormat> = try {
        database.readableDatabase.query("formats", arrayOf("item", "version", "badges", "largest"),
            if (lookup.firstEpisode) "source=? AND (parent1=? OR parent2=?)" else "source=? AND item=?",
            if (lookup.firstEpisode) arrayOf(lookup.item.source, lookup.item.media, lookup.item.media) else arrayOf(lookup.item.source, lookup.item.media), null, null, "account,library")
            .use { rows -> buildList {
                // An empty version column becomes null, and an empty badge column splits to one
                // blank name that maps to no badge, giving an empty list.
                while (rows.moveToNext()) add(PreloadedFormat(
                    FormatVersionKey(
                        FormatItemKey(lookup.item.source, rows.getString(0)),
                        rows.getString(1).takeIf(String::isNotEmpty),
                    ),
                    rows.getString(2).split(',').mapNotNull(badgesByName::get), rows.getInt(3) != 0))
            } }
    } catch (_: SQLiteException) { emptyList() }

    /**
     * SQLite errors here are not caught.
     */
    fun alreadyPreloaded(key: CatalogueKey): Boolean = file.exists() && database.readableDatabase.query("libraries",
        arrayOf("library"), "account=? AND library=?", arrayOf(key.account, key.library), null, null, null)
        .use { it.moveToFirst() }

    /**
     * Clears only the catalogue's formats rows, so rewritten rows don't collide on the primary
     * key; its libraries row, if any, stays.
     */
    fun begin(key: CatalogueKey) {
        database.writableDatabase.delete("formats", "account=? AND library=?", arrayOf(key.account, key.library))
    }

    /**
     * A duplicate key makes insertOrThrow throw before setTransactionSuccessful, so endTransaction
     * rolls back the whole page; this does not call invalidateReads.
     */
    fun writePage(source: SourceConfig, key: CatalogueKey, items: List<MediaEntry>, complete: Boolean) {
        database.writableDatabase.let { database ->
            database.beginTransaction(); try {
                items.filter(MediaEntry::isPlayable).forEach { item ->
                    val parents = item.firstEpisodeParents().map { formatVersionKey(source, it, null).item.media }
                    // With no largest version the item is stored as one whole-item row; otherwise
                    // each version gets its own row.
                    val largest = largestMediaVersion(item.versions)
                    if (largest == null) {
                        // A single-version item takes badges from the item itself; with several
                        // versions the null version is passed instead.
                        val badges = if (item.versions.size <= 1) mediaFormatBadges(item) else mediaFormatBadges(item, null)
                        insertFormatRows(source, item, database, key, parents, null, badges, false)
                        return@forEach
                    }
                    // distinctBy keeps repeated version ids off the primary key and blank ids are
                    // skipped; versions a, a, b with b largest write row a (largest 0) and row b
                    // (largest 1).
                    item.versions.distinctBy(MediaVersion::id).forEach { version ->
                        if (version.id.isNotBlank()) insertFormatRows(source, item, database, key, parents, version.id,
                            mediaFormatBadges(item, version), version.id == largest.id)
                    }
                }
                // Written only with the final page, so alreadyPreloaded stays false for a partly
                // written catalogue.
                if (complete) database.insertOrThrow("libraries", null, ContentValues().apply {
                    put("source", key.source)
                    put("account", key.account)
                    put("library", key.library)
                })
                database.setTransactionSuccessful()
            } finally { database.endTransaction() }
        }
    }

    private fun insertFormatRows(
        source: SourceConfig,
        item: MediaEntry,
        database: SQLiteDatabase,
        key: CatalogueKey,
        parents: List<String>,
        versionId: String?,
        badges: List<MediaFormatBadge>,
        largest: Boolean,
    ) {
        // Rows with no badges and no largest flag are not stored, so reads never return such
        // entries.
        if (badges.isEmpty() && !largest) return
        // A null or blank version id yields a null version, stored as an empty string.
        val displayKey = formatVersionKey(source, item.id, versionId)
        database.insertOrThrow("formats", null, ContentValues().apply {
            put("source", key.source); put("account", key.account); put("library", key.library)
            put("item", displayKey.item.media); put("version", displayKey.version.orEmpty())
            put("largest", if (largest) 1 else 0); put("badges", badges.joinToString(",", transform = MediaFormatBadge::name))
            // Only the first two first-episode parents are kept; missing ones are stored as NULL.
            put("parent1", parents.getOrNull(0)); put("parent2", parents.getOrNull(1))
        })
    }

    /**
     * A null source clears every row and every cached lookup.
     */
    fun removeSource(source: String?) {
        try {
            // With no file there is nothing to delete, and opening would create one, so only the
            // caches are reset.
            if (!file.exists()) invalidateReads(source)
            else {
                database.writableDatabase.apply {
                    beginTransaction(); try {
                        // A null where clause deletes every row in the table.
                        delete("formats", source?.let { "source=?" }, source?.let { arrayOf(it) })
                        delete("libraries", source?.let { "source=?" }, source?.let { arrayOf(it) })
                        setTransactionSuccessful()
                    } finally { endTransaction() }
                }
                invalidateReads(source)
            }
        } catch (_: SQLiteException) {
            // On a database error the file is closed and deleted, and every lookup is invalidated.
            runCatching { database.close() }
            runCatching { SQLiteDatabase.deleteDatabase(file) }
            invalidateReads()
        }
    }

    /**
     * After two global invalidations followed by one for source a, epochFor("a") is (2, 1) and
     * epochFor(null) is (2, 0).
     */
    private fun epochFor(source: String?): Pair<Long, Long> = epoch to (source?.let(sourceEpochs::get) ?: 0L)

    /**
     * The counter is bumped under the lock first, so a query already running is retried; the
     * present sources are then read outside the lock.
     */
    fun invalidateReads(source: String? = null) {
        val generation = synchronized(readLock) {
            if (source == null) { epoch++; sourceEpochs.clear() } else sourceEpochs[source] = (sourceEpochs[source] ?: 0L) + 1L
            epochFor(source)
        }
        // A missing file or a SQLite error counts as no source having rows.
        val sources = if (!file.exists()) emptySet() else try {
            database.readableDatabase.rawQuery("SELECT DISTINCT source FROM formats" + source?.let { " WHERE source=?" }.orEmpty(),
                source?.let { arrayOf(it) }).use { rows -> buildSet { while (rows.moveToNext()) add(rows.getString(0)) } }
        } catch (_: SQLiteException) { emptySet() }
        // A global invalidation leaves sources invalidated individually since the clear to their
        // own call.
        fun affected(lookup: Lookup) = if (source == null) lookup.item.source !in sourceEpochs else lookup.item.source == source
        // Applies only if no newer invalidation of the same scope came meanwhile, since that call
        // carries fresher source data.
        main.launch { synchronized(readLock) { if (epochFor(source) == generation) {
            lookups.keys.filter(::affected).forEach(lookups::remove)
            lookupOrder.removeAll(::affected)
            pending.removeAll(::affected)
            // A global refresh with stored sources {a,b}, sourceEpochs {b} and old value {b,c}
            // yields {a} plus {b}, so {a,b}; a per-source refresh of c with no rows removes c.
            availableSources.value = if (source == null) sources - sourceEpochs.keys + (availableSources.value intersect sourceEpochs.keys) else availableSources.value - source + sources
        } } }
    }

    /**
     * The same item looked up for itself and for its first episode gives two separate cache
     * entries.
     */
    private data class Lookup(val item: FormatItemKey, val firstEpisode: Boolean)
}


/**
 * The media digest mixes kind, profile, base URL, user id, username and media id, so the same
 * media id under another server or account gets another key.
 */
fun formatVersionKey(
    source: SourceConfig,
    mediaId: String,
    versionId: String?,
): FormatVersionKey = FormatVersionKey(
    item = FormatItemKey(
        source = formatDigest(source.id),
        media = formatDigest(
            source.kind.name,
            source.embyProfile.name,
            source.baseUrl,
            source.userId,
            source.username,
            mediaId,
        ),
    ),
    version = versionId?.takeIf { it.isNotBlank() }?.let { formatDigest(it) },
)

fun formatDigest(vararg parts: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    parts.forEach { part ->
        digest.update(part.toByteArray(Charsets.UTF_8))
        // Zero byte separates the parts so that different splits hash differently
        digest.update(0)
    }
    // The 32 digest bytes encode to 43 URL-safe characters with no padding or line breaks.
    return Base64.encodeToString(
        digest.digest(),
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    )
}
