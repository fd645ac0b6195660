/*
 * Turns per-item, season, series, library and global subtitle settings into an ordered preference
 * chain and pairs it with any manual track in a Selection. Selection.apply then copies that chain,
 * the library key and the chosen track's id or internal ordinal onto the PlaybackRequest.
 */
package io.github.dalranor.sunnytv.core.model

object SubtitlePreference {
    const val INHERIT = "inherit"
    const val OFF = "none"
    const val DEFAULT = "default"

    val choices = listOf(
        INHERIT to "跟随上级偏好",
        DEFAULT to "跟随媒体默认",
    ) + Presentation.subtitles
    /**
     * All choice ids except INHERIT, so override maps "inherit" or an unknown value to null and
     * that level is skipped.
     */
    private val overrideIds = choices.drop(1).map { it.first }.toSet()

    data class Selection(
        val preferences: List<String>,
        val manualTrack: MediaTrack?,
        val useRememberedSeriesSubtitle: Boolean,
    ) {
        fun apply(request: PlaybackRequest, libraryKey: String, remembered: MediaTrack? = null, fallbackTracks: List<MediaTrack> = emptyList()): PlaybackRequest {
            // A remembered series track is used only when resolve allowed it and no manual track
            // is given.
            val manual = manualTrack ?: if (useRememberedSeriesSubtitle) remembered else null
            // For external tracks, the id is the matching request id, then "emby-sub:<index>",
            // else the track's own id; it is empty otherwise.
            val subtitleId = manual?.takeIf(MediaTrack::external)?.let { track ->
                request.subtitles.firstOrNull { track.id.isNotBlank() && it.id == track.id }?.id
                    ?: request.subtitles.firstOrNull { it.id == "emby-sub:${track.index}" }?.id
                    ?: track.id
            }.orEmpty()
            val internalOrdinal = manual?.takeIf { track -> !track.external }?.let { track ->
                val tracks = request.sourceTracks.ifEmpty { fallbackTracks }.filter { it.type == "Subtitle" && !it.external }
                // Ordinal among internal subtitle tracks, not the stream index; -1 if the track is
                // not found.
                tracks.indexOfFirst { it.index == track.index }.takeIf { it >= 0 } ?: return@let null
            } ?: -1
            return request.copy(
                subtitlePreference = preferences.first(),
                subtitleTitle = manual?.title.orEmpty(),
                subtitleId = subtitleId,
                internalSubtitleOrdinal = internalOrdinal,
                hasManualSubtitleSelection = manual != null,
                subtitlePreferenceChain = preferences,
                subtitleLibraryKey = libraryKey,
            )
        }
    }

    fun override(value: String?): String? = value?.takeIf { it in overrideIds }

    fun resolve(
        settings: AppSettings,
        item: MediaEntry,
        libraryKey: String = "",
        manualTrack: MediaTrack? = null,
        manuallyOff: Boolean = false,
    ): Selection {
        if (manuallyOff) return Selection(listOf(OFF), null, false)
        val mediaKeys = buildList {
            add(item.key)
            if (item.type == "Episode" && item.seasonId.isNotBlank()) add("${item.sourceId}:${item.seasonId}")
            if (item.type in setOf("Episode", "Season") && item.seriesId.isNotBlank()) add("${item.sourceId}:${item.seriesId}")
        }.distinct()
        val exact = mediaKeys.mapNotNull { override(settings.mediaSubtitlePreferences[it]) }
        // Used only when the library key starts with the item's sourceId and a colon.
        val source = libraryKey
            .takeIf { it.startsWith("${item.sourceId}:") }
            ?.let { override(settings.librarySubtitlePreferences[it]) }
        val global = override(settings.subtitlePreference) ?: DEFAULT
        // Truncate after the first OFF or DEFAULT, which end the search: [en, default] stays,
        // while [none, en, default] becomes [none].
        val chain = (exact + listOfNotNull(source) + global)
            .distinct()
            .let { candidates ->
                candidates.indexOfFirst { it == OFF || it == DEFAULT }
                    .takeIf { it >= 0 }
                    ?.let { candidates.take(it + 1) }
                    ?: candidates
            }
        return Selection(
            preferences = chain,
            manualTrack = manualTrack,
            useRememberedSeriesSubtitle = manualTrack == null && exact.isEmpty() && chain == listOf(DEFAULT),
        )
    }
}
