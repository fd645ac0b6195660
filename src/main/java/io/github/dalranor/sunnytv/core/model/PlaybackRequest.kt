package io.github.dalranor.sunnytv.core.model

import java.io.Serializable

/**
 * What the player needs to start one item: the stream and its headers, where to start, the
 * server's ids for reporting, and the audio and subtitle choices made before playback. It travels
 * to PlayerActivity in its intent, so every field must stay serializable.
 */
data class PlaybackRequest(
    val sourceId: String,
    val url: String,
    val title: String,
    val mimeType: String? = null,
    val scope: HeaderScope? = null,
    val startPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isLive: Boolean = false,
    val itemKey: String = "",
    val embyItemId: String = "",
    val mediaSourceId: String = "",
    val playSessionId: String = "",
    val playMethod: String = "",
    val logo: Artwork? = null,
    val formatBadges: List<MediaFormatBadge> = emptyList(),
    val subtitles: List<ExternalSubtitle> = emptyList(),
    val sourceTracks: List<MediaTrack> = emptyList(),
    val audioStreamIndex: Int = -1,
    val audioLanguage: String = "",
    val audioTitle: String = "",
    val audioTrackIndex: Int = -1,
    val sourceTrackIndex: Int = -1,
    val preference: String = "",
    val audioPreferenceScope: String = "",
    val subtitlePreference: String = "",
    val subtitleTitle: String = "",
    val subtitleId: String = "",
    val internalSubtitleOrdinal: Int = -1,
    val hasManualSubtitleSelection: Boolean = false,
    val subtitlePreferenceChain: List<String> = emptyList(),
    val subtitleLibraryKey: String = "",
) : Serializable
