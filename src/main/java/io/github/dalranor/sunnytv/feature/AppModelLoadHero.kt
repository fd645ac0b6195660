/*
 * Fetches one entry's recommendations while holding an artworkFeedSlots permit, and returns an
 * empty list on any failure other than cancellation.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.MediaEntry
import java.util.concurrent.CancellationException

internal suspend fun AppModel.loadHeroRecommendations(entry: MediaEntry): List<MediaEntry> {
    artworkFeedSlots.acquire()
    return try {
        // The flag is true for an empty, "mixed" or "homevideos" collection type.
        mediaSource(entry).recommendations(entry.id, entry.collectionType in setOf("", "mixed", "homevideos"))
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        emptyList()
    } finally {
        artworkFeedSlots.release()
    }
}
