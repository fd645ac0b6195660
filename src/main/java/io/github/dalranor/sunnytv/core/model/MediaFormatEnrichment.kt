/*
 * Finds which parent ids of a first episode to use, and merges two badge lists category by
 * category, with output ordered by MediaFormatCategory.
 */
package io.github.dalranor.sunnytv.core.model

/**
 * Only a playable Episode numbered 1 qualifies; the series id is added only in season 1, and
 * distinct drops it when it equals the season id.
 */
fun MediaEntry.firstEpisodeParents(): List<String> {
    if (type != "Episode" || !isPlayable || episode != 1) return emptyList()
    return listOf(
        seriesId.takeIf { season == 1 && it.isNotBlank() },
        seasonId.takeIf { it.isNotBlank() },
    ).mapNotNull { it }.distinct()
}

// Per category, keeps the primary badges unless they are missing or a less specific
// form of the supplement; Blu-ray/Remux release badges from both lists are combined.
fun mergeKnownMediaFormatBadges(
    primary: List<MediaFormatBadge>,
    supplement: List<MediaFormatBadge>,
): List<MediaFormatBadge> =
    MediaFormatCategory.entries
        .flatMap { category ->
            val current = primary.filter { it.category == category }
            val next = supplement.filter { it.category == category }
            when {
                current.isEmpty() -> next
                // Upgrades apply only when each side holds exactly that badge, e.g. primary [HDR]
                // with supplement [DOLBY_VISION] yields DOLBY_VISION.
                current == listOf(MediaFormatBadge.HDR) &&
                    next.singleOrNull() in listOf(
                        MediaFormatBadge.HDR10,
                        MediaFormatBadge.HDR10_PLUS,
                        MediaFormatBadge.HLG,
                        MediaFormatBadge.DOLBY_VISION,
                    ) -> next
                current == listOf(MediaFormatBadge.HDR10) && next == listOf(MediaFormatBadge.HDR10_PLUS) -> next
                current == listOf(MediaFormatBadge.RES_1440P) && next == listOf(MediaFormatBadge.RES_4K) -> next
                // Blu-ray and Remux are unioned in that fixed order; any web badge in either list
                // keeps the primary list unchanged.
                category == MediaFormatCategory.RELEASE &&
                    (current + next).all { it == MediaFormatBadge.BLURAY || it == MediaFormatBadge.REMUX } ->
                    listOf(MediaFormatBadge.BLURAY, MediaFormatBadge.REMUX).filter { it in current || it in next }
                else -> current
            }
        }
        .distinct()
