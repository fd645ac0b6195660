/*
 * Defines the contract for a media server backend: browsing feeds, libraries, items and people;
 * resolving playback and preparing the next item; reporting progress; and changing played,
 * favorite or deletion state. Many members have defaults that return their input unchanged, an
 * empty list, null or false, or that throw, so an implementation overrides only what it supports.
 * The default for mediaFormatPage throws, while supportsMediaFormatPreload defaults to false.
 */
package io.github.dalranor.sunnytv.source

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.HeaderScope
import io.github.dalranor.sunnytv.core.model.HomeFeed
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaPage
import io.github.dalranor.sunnytv.core.model.MediaTrack
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.PlayerMediaContext
import io.github.dalranor.sunnytv.core.model.SeriesSubtitleChoice
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.network.SourceException
import org.json.JSONException

interface MediaSource {
    val config: SourceConfig
    val scope: HeaderScope
    /**
     * Defaults to false, and the default mediaFormatPage throws UnsupportedOperationException.
     */
    val supportsMediaFormatPreload: Boolean get() = false
    suspend fun home(): HomeFeed
    /**
     * The default returns the same list, so a source without artwork lookups passes entries
     * through untouched.
     */
    suspend fun libraryArtwork(items: List<MediaEntry>): List<MediaEntry> = items
    suspend fun homeArtwork(items: List<MediaEntry>): List<MediaEntry> = items
    suspend fun views(): List<MediaEntry>
    suspend fun recommendations(parent: String, mixed: Boolean): List<MediaEntry>
    suspend fun latest(parent: String = "", limit: Int = 18): List<MediaEntry>
    suspend fun resume(parent: String = ""): List<MediaEntry>
    /**
     * Defaults to an empty list, as does similar below.
     */
    suspend fun nextUp(): List<MediaEntry> = emptyList()
    suspend fun similar(id: String): List<MediaEntry> = emptyList()
    suspend fun item(id: String): MediaEntry
    suspend fun person(name: String, id: String = ""): MediaEntry?
    suspend fun personWorks(personId: String, start: Int = 0): MediaPage
    suspend fun children(item: MediaEntry): List<MediaEntry>
    suspend fun library(
        parent: String,
        start: Int = 0,
        sort: String = "DateCreated",
        query: String = "",
        favorites: Boolean = false,
        ascending: Boolean = sort == "SortName",
        foldersOnly: Boolean = false,
        limit: Int = 48,
        mixed: Boolean = false
    ): MediaPage
    suspend fun mediaFormatPage(libraryId: String, start: Int, limit: Int): MediaPage =
        throw UnsupportedOperationException()
    suspend fun playableEpisode(item: MediaEntry, fromStart: Boolean): MediaEntry
    suspend fun playback(item: MediaEntry, fromStart: Boolean = false, versionId: String = "", preferServerStream: Boolean = false, audioIndex: Int = -1): PlaybackRequest
    /**
     * The defaults for preparing the next item return null or false, and clearPreparedStrm does
     * nothing.
     */
    suspend fun prepareNextMedia(item: MediaEntry): PreparedNextMedia? = null
    suspend fun prepareNextStrm(item: MediaEntry): Boolean = false
    fun clearPreparedStrm() {}
    /**
     * Lets Java callers see SourceException as a declared checked exception.
     */
    @Throws(SourceException::class)
    suspend fun playerContext(id: String): PlayerMediaContext
    suspend fun ensureSeriesSubtitle(item: MediaEntry, choice: SeriesSubtitleChoice?, versionId: String = ""): MediaTrack? = null
    suspend fun downloadedSubtitle(
        itemId: String,
        sourceId: String,
        index: Int,
        previousIndices: Set<Int> = emptySet(),
        language: String = ""
    ): MediaTrack? = null
    suspend fun report(request: PlaybackRequest, event: String, position: Long, paused: Boolean)
    suspend fun setPlayed(item: MediaEntry, value: Boolean): MediaEntry
    suspend fun setFavorite(item: MediaEntry, value: Boolean): MediaEntry
    fun rememberEntry(entry: MediaEntry) {}
    /**
     * Lets Java callers see JSONException as declared; the default returns false.
     */
    @Throws(JSONException::class)
    suspend fun canDeleteContent(): Boolean = false
    /**
     * The default throws IllegalArgumentException with a message saying this service offers no
     * media deletion.
     */
    suspend fun deleteItem(id: String) {
        throw IllegalArgumentException("此服务不提供媒体删除操作")
    }
    /**
     * The default throws IllegalArgumentException with a message saying metadata refresh is not
     * supported.
     */
    suspend fun refreshMetadata(id: String, recursive: Boolean = false) {
        throw IllegalArgumentException("此服务暂不支持刷新元数据")
    }
    fun imageUrl(art: Artwork, width: Int): String
}
