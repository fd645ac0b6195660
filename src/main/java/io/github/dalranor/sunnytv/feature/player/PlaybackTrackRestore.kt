/*
 * Carries the user's audio and subtitle choice from one stream to the next. capture records the
 * selected track of each audio and text group and keeps the base selection parameters with
 * overrides cleared. toBundle and fromBundle carry that state through a Bundle under fixed keys.
 * Once the new stream's Tracks are ready, apply sets a single override per remembered type and
 * drops that record, so later track updates are not forced back. withNewTextPreference returns a
 * copy with text toggled and the subtitle memory discarded.
 */
package io.github.dalranor.sunnytv.feature.player

import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/**
 * PlaybackTrackRestore — 记忆当前选择的音轨/字幕。
 *
 * 缓存当前选中的音频与字幕轨道；新的 Tracks 就绪后按 id（优先）/ 语言 / label / mime / index 兜底，
 * 尽量把原来的选择沿用到新流。
 */
class PlaybackTrackRestore(
    val parameters: TrackSelectionParameters,
    val audioManual: Boolean,
    val textManual: Boolean,
    private val selected: MutableMap<Int, Bundle>,
) {

    companion object {
        /**
         * 记录当前选中的音频/字幕轨道，并保存清除 override 后的选轨参数。
         */
        fun capture(
            player: ExoPlayer,
            audioManual: Boolean,
            textManual: Boolean,
        ): PlaybackTrackRestore {
            // Keyed by track type, so if several groups of one type have a selection, the later
            // group overwrites the earlier one.
            val map = mutableMapOf<Int, Bundle>()
            val groups = player.currentTracks.groups
            groups.filter {
                it.type == C.TRACK_TYPE_AUDIO || it.type == C.TRACK_TYPE_TEXT
            }.forEach { group ->
                val index = (0 until group.length).firstOrNull { group.isTrackSelected(it) }
                    ?: return@forEach
                val format = group.getTrackFormat(index)
                map[group.type] = Bundle().apply {
                    putString("id", format.id)
                    // Nulls are saved as empty strings so apply can compare them against orEmpty()
                    // values of the new formats.
                    putString("language", format.language.orEmpty())
                    putString("label", format.label.orEmpty())
                    putString("mime", format.sampleMimeType.orEmpty())
                    putInt("index", index)
                }
            }

            // parameters 只保留基础偏好；具体选择由 selected 在 Tracks ready 后按 id/语言重新应用。
            val parameters = player.trackSelectionParameters
                .buildUpon()
                .clearOverrides()
                .build()
            return PlaybackTrackRestore(parameters, audioManual, textManual, map)
        }

        /**
         * Returns null without a parameters entry; the manual flags default to false, and a
         * missing track entry just leaves that type out.
         */
        fun fromBundle(bundle: Bundle?): PlaybackTrackRestore? {
            if (bundle == null) return null
            val parameters = bundle.getBundle("parameters")?.let(TrackSelectionParameters::fromBundle)
                ?: return null
            return PlaybackTrackRestore(
                parameters = parameters,
                audioManual = bundle.getBoolean("audioManual"),
                textManual = bundle.getBoolean("textManual"),
                selected = listOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT)
                    .mapNotNull { key -> bundle.getBundle("track$key")?.let { key to it } }
                    .toMap()
                    .toMutableMap(),
            )
        }
    }

    /**
     * Audio memory and flags are kept, but the subtitle record is dropped so apply cannot
     * re-select an old subtitle over the new preference.
     */
    fun withNewTextPreference(disabled: Boolean): PlaybackTrackRestore =
        PlaybackTrackRestore(
            parameters = parameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, disabled)
                .build(),
            audioManual = audioManual,
            textManual = false,  // 清除字幕手动标记
            selected = selected.filterKeys { it != C.TRACK_TYPE_TEXT }.toMutableMap(),
        )

    /**
     * 在新流 Tracks 就绪后按记录重新应用选择；有候选轨道的类型处理后即移除其记录。
     */
    fun apply(player: ExoPlayer, tracks: Tracks) {
        // Iterates a copy of the keys because entries are removed inside the loop.
        for (type in selected.keys.toList()) {
            val old = selected[type] ?: continue
            val candidates = tracks.groups.filter { it.type == type }
                .flatMap { group ->
                    (0 until group.length)
                        .filter { group.isTrackSupported(it) }
                        .map { group to it }
                }
            // A type with no supported track in the new stream keeps its record for a later Tracks
            // update.
            if (candidates.isEmpty()) continue

            val exact = candidates.firstOrNull { (group, index) ->
                val id = group.getTrackFormat(index).id
                id != null && id == old.getString("id")
            }
            // Without an id match every saved field must be equal, e.g. an English AAC track saved
            // at index 1 only matches an English AAC track with the same label at index 1 of its
            // group.
            val fallback = candidates.firstOrNull { (group, index) ->
                val format = group.getTrackFormat(index)
                format.language.orEmpty() == old.getString("language") &&
                    format.label.orEmpty() == old.getString("label") &&
                    format.sampleMimeType.orEmpty() == old.getString("mime") &&
                    index == old.getInt("index")
            }
            val match = exact ?: fallback
            // 已禁用的轨道类型保持禁用，不能被 restore 重新打开。
            if (match != null && type !in player.trackSelectionParameters.disabledTrackTypes) {
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setOverrideForType(TrackSelectionOverride(match.first.mediaTrackGroup, match.second))
                    .build()
            }
            // The record is dropped even when nothing matched or the type is disabled, so each
            // type is restored at most once.
            selected.remove(type)
        }
    }

    /**
     * Track entries use the key track<type>, which fromBundle reads back for the audio and text
     * types.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putBundle("parameters", parameters.toBundle())
        putBoolean("audioManual", audioManual)
        putBoolean("textManual", textManual)
        selected.forEach { (type, bundle) -> putBundle("track$type", bundle) }
    }
}
