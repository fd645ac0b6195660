/*
 * One item a media source returned, such as an episode, folder or person, with its artwork,
 * progress, versions, tracks and people; only id, sourceId, title and type are required, and the
 * rest default to empty, zero or null.
 */
package io.github.dalranor.sunnytv.core.model

import java.io.Serializable

data class MediaEntry(
    val id: String,
    val sourceId: String,
    val title: String,
    val type: String,
    val overview: String = "",
    val year: Int = 0,
    val rating: Double = 0.0,
    val durationMs: Long = 0L,
    val positionMs: Long = 0L,
    val played: Boolean = false,
    val favorite: Boolean = false,
    val genres: List<String> = emptyList(),
    val primary: Artwork? = null,
    val thumb: Artwork? = null,
    val backdrop: Artwork? = null,
    val logo: Artwork? = null,
    val seriesId: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val isFolder: Boolean = false,
    val banner: Artwork? = null,
    val collectionType: String = "",
    val seasonId: String = "",
    val homeBackdrop: Artwork? = null,
    val libraryBackdrop: Artwork? = null,
    val formatBadges: List<MediaFormatBadge> = emptyList(),
    val homeArtworkCandidates: List<Artwork> = emptyList(),
    val libraryArtworkCandidates: List<Artwork> = emptyList(),
    val inheritedPrimary: Artwork? = null,
    val nativeArtworkCandidates: List<Artwork> = emptyList(),
    val versions: List<MediaVersion> = emptyList(),
    val tracks: List<MediaTrack> = emptyList(),
    val contentRating: String = "",
    val path: String = "",
    val lastPlayedAtMs: Long = 0L,
    val canDelete: Boolean? = null,
    val people: List<MediaPerson> = emptyList(),
    val chapters: List<MediaChapter> = emptyList(),
) : Serializable {
    /**
     * Joining the source id and the item id keeps equal item ids from two sources apart: source
     * "a" with id "42" gives "a:42".
     */
    val key: String get() = "$sourceId:$id"
    /**
     * Folders and items of type "Person" are never playable.
     */
    val isPlayable: Boolean get() = !isFolder && type != "Person"

    /** The line under a card's title: season and episode for episodes, else year and genre. */
    val subtitle: String
        get() = if (type == "Episode") {
            "第${season}季 · 第${episode}集"
        } else {
            // Years of 0 or less drop out and only the first genre shows: 2020 with Drama and
            // Crime gives "2020 · Drama".
            listOfNotNull(year.takeIf { it > 0 }?.toString(), genres.firstOrNull()).joinToString(" · ")
        }
}
