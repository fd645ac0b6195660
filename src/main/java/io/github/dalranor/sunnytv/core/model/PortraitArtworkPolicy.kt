package io.github.dalranor.sunnytv.core.model

/** Portrait counterpart of LandscapeArtworkPolicy: poster candidates for tall cards and banners. */
object PortraitArtworkPolicy {
    /** The posters a tall card may show: the item's own first, then the one it inherits. */
    fun poster(item: MediaEntry): List<Artwork> = candidates(item, emptyList())

    fun home(item: MediaEntry): List<Artwork> = candidates(item, item.homeArtworkCandidates)

    fun library(item: MediaEntry): List<Artwork> = candidates(item, item.libraryArtworkCandidates)

    /** Art from initial is used only when it describes the same entry. */
    fun detail(item: MediaEntry, initial: MediaEntry = item): List<Artwork> {
        val matchingInitial = initial.takeIf { it.key == item.key }
        return candidates(
            item,
            listOfNotNull(matchingInitial?.primary, matchingInitial?.inheritedPrimary) +
                matchingInitial?.nativeArtworkCandidates.orEmpty(),
        )
    }

    private fun candidates(item: MediaEntry, extra: List<Artwork>): List<Artwork> =
        ArtworkDirectionPolicy.candidates(
            listOfNotNull(item.primary, item.inheritedPrimary) + extra + item.nativeArtworkCandidates +
                listOfNotNull(item.thumb, item.backdrop),
            portrait = true,
            reserved = item.nativeArtworkCandidates,
        )
}
