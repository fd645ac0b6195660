/*
 * Builds ordered landscape artwork candidate lists for the home, library and detail screens. Each
 * public entry point collects artwork already resolved for the item, one preferred artwork from
 * MediaLogic and, for detail, extra candidates. It passes them to candidates, which merges them
 * with the item's own fields and native candidates, drops duplicates and unwanted types, sorts
 * them, and hands them to ArtworkDirectionPolicy.bounded as landscape.
 */
package io.github.dalranor.sunnytv.core.model

object LandscapeArtworkPolicy {
    fun home(item: MediaEntry): List<Artwork> = candidates(
        item,
        MediaLogic.homeArtwork(item, false),
        resolved = item.homeArtworkCandidates + listOfNotNull(item.homeBackdrop)
    )

    fun library(item: MediaEntry, preferCurrentSerialPoster: Boolean): List<Artwork> = candidates(
        item,
        MediaLogic.libraryBannerArtwork(
            item,
            preferShowThumbnails = false,
            preferCurrentSerialPoster = preferCurrentSerialPoster
        ),
        resolved = item.libraryArtworkCandidates + listOfNotNull(item.libraryBackdrop)
    )

    /**
     * initial contributes candidates only when its key matches item's key. Episodes still pass
     * initial to episodeDetailArtwork even when the keys differ. The native candidates of a
     * matching initial are both offered as extras and reserved.
     */
    fun detail(item: MediaEntry, initial: MediaEntry = item): List<Artwork> {
        val matchingInitial = initial.takeIf { it.key == item.key }
        val resolved = item.homeArtworkCandidates + item.libraryArtworkCandidates +
            matchingInitial?.homeArtworkCandidates.orEmpty() +
            matchingInitial?.libraryArtworkCandidates.orEmpty()
        val preferred = if (item.type == "Episode") {
            MediaLogic.episodeDetailArtwork(item, initial)
        } else {
            matchingInitial?.let { listOfNotNull(it.backdrop, it.thumb, it.primary, it.inheritedPrimary) }.orEmpty()
        }
        return candidates(
            item,
            MediaLogic.detailBackdropArtwork(item, false),
            extra = preferred + matchingInitial?.nativeArtworkCandidates.orEmpty(),
            resolved = resolved,
            reserved = matchingInitial?.nativeArtworkCandidates.orEmpty()
        )
    }

    /**
     * Concatenation order matters: sortedWith is stable, so candidates that tie on every sort key
     * keep the order resolved, preferred, extra, item fields, native.
     */
    private fun candidates(
        item: MediaEntry,
        preferred: Artwork?,
        extra: List<Artwork> = emptyList(),
        resolved: List<Artwork> = emptyList(),
        reserved: List<Artwork> = emptyList()
    ): List<Artwork> {
        val resolvedItems = resolved.map(Artwork::itemId).toSet()
        // Blank ids are dropped so that an empty seriesId or seasonId cannot match artwork with a
        // blank itemId. Adding the resolved ids means resolved artwork always survives the
        // Season/Episode ownership filter.
        val ownedItems = setOf(item.id, item.seriesId, item.seasonId).filter(String::isNotBlank).toSet() + resolvedItems
        return (
            resolved +
                listOfNotNull(preferred) +
                extra +
                listOfNotNull(item.backdrop, item.thumb, item.primary, item.inheritedPrimary) +
                item.nativeArtworkCandidates
            )
            .distinct()
            .filter { it.type in setOf("Backdrop", "Thumb", "Primary") }
            .filter { candidate ->
                item.type !in setOf("Season", "Episode") || candidate.itemId in ownedItems
            }
            .sortedWith(
                compareBy<Artwork> { if (ArtworkDirectionPolicy.knownDirection(it) == true) 1 else 0 }
                    .thenBy { proximity(item, resolvedItems, it) }
                    .thenBy { if (it.type == "Thumb") 1 else 0 }
            )
            .let { ArtworkDirectionPolicy.bounded(it, portrait = false, reserved = item.nativeArtworkCandidates + reserved) }
    }

    /**
     * Lower ranks sort first. Example: for an episode, its own artwork ranks 0, its season's or
     * resolved artwork 1, its series' 2 and anything else 3. A series ranks artwork from other
     * resolved items 0, the same as its own.
     */
    private fun proximity(item: MediaEntry, resolvedItems: Set<String>, artwork: Artwork): Int = when {
        item.type == "Series" && artwork.itemId in resolvedItems && artwork.itemId != item.id -> 0
        artwork.itemId == item.id -> 0
        artwork.itemId == item.seasonId || artwork.itemId in resolvedItems -> 1
        artwork.itemId == item.seriesId -> 2
        else -> 3
    }

    /**
     * Requires strictly wider than tall, so 1920x1080 passes, while 500x500 or any zero or
     * negative size fails.
     */
    fun accepts(width: Int, height: Int): Boolean =
        width > 0 && height > 0 && width > height
}
