package io.github.dalranor.sunnytv.core.model

/**
 * Entries that are not playable get no badges. Without a version, the entry's own badges and
 * tracks are used. Otherwise the version's badges win, and its tracks, size, range and container
 * fill the gaps.
 */
fun MediaEntry.mediaFormatBadges(version: MediaVersion? = versions.firstOrNull()): List<MediaFormatBadge> {
    if (!isPlayable) return emptyList()
    if (version == null) return mergeKnownMediaFormatBadges(formatBadges, MediaFormatBadges.fromTracks(tracks))
    return mergeKnownMediaFormatBadges(
        version.formatBadges,
        MediaFormatBadges.fromTracks(
            tracks = version.tracks,
            width = version.width,
            height = version.height,
            range = version.range,
            container = version.container,
        ),
    )
}

/**
 * Versions with a blank id are skipped. Ties on size fall to pixel area and then to bitrate, with
 * negatives counted as 0. Returns null when no version remains.
 */
fun largestMediaVersion(versions: List<MediaVersion>): MediaVersion? =
    versions
        .asSequence()
        .filter { it.id.isNotBlank() }
        .maxWithOrNull(
            compareBy<MediaVersion> { it.size.coerceAtLeast(0L) }
                .thenBy { it.width.coerceAtLeast(0).toLong() * it.height.coerceAtLeast(0).toLong() }
                .thenBy { it.bitrate.coerceAtLeast(0L) },
        )
