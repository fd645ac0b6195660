/*
 * Renders one audio or text track as a selectable player option. Clicking it first marks that
 * track type as manually chosen. For an unsupported track it only sets a notice; otherwise it
 * overrides the player's track selection. Either way, it then closes the panel by clearing
 * activity.panel.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.runtime.Composable
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

@Composable
internal fun TrackPanelTrackItem(
    group: Tracks.Group,
    i: Int,
    format: Format,
    activity: PlayerActivity,
    type: Int,
    autoFocus: Boolean,
) {
    val supported = group.isTrackSupported(i)
    // Joins the distinct non-null label, language and MIME type, for example "English · en ·
    // text/vtt"; if the result is blank, index 0 shows "轨道 1".
    val raw = listOfNotNull(format.label, format.language, format.sampleMimeType)
        .distinct().joinToString(" · ").ifBlank { "轨道 ${i + 1}" }
    val label = raw + if (supported) "" else " · 设备不支持"
    // Shown as selected only when the group selects this track and its type is not disabled in the
    // selection parameters.
    PlayerOption(
        label,
        group.isTrackSelected(i) && activity.player?.trackSelectionParameters?.disabledTrackTypes?.contains(type) != true,
        autoFocus,
        icon = if (type == C.TRACK_TYPE_AUDIO) "audio" else "subtitle",
    ) {
        if (type == C.TRACK_TYPE_TEXT) activity.subtitleManuallySelected = true
        if (type == C.TRACK_TYPE_AUDIO) activity.audioManuallySelected = true
        if (!supported) {
            // 设备不支持该轨道：不切换，只给出提示。
            activity.selectionNotice = (
                if (type == C.TRACK_TYPE_AUDIO) "此音轨无法播放，请选择其他音轨"
                else "此字幕格式不受设备支持，请查找文本字幕"
            )
        } else {
            // Re-enables the type and replaces any override for it with this single track, keeping
            // the other selection parameters.
            activity.player?.let { player ->
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(type, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                    .build()
            }
        }
        // Runs after both branches, so the panel closes even when only a notice was set.
        activity.panel = ""
    }
}
