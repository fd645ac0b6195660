/*
 * Orders (group, track index) pairs by a subtitle language priority taken from each track's
 * format.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.media3.common.Format
import androidx.media3.common.Tracks
import io.github.dalranor.sunnytv.core.model.SubtitleLanguageOrder

/** 按字幕语言优先级排序轨道（排序稳定，同优先级保持原顺序）。 */
internal fun List<Pair<Tracks.Group, Int>>.sortedBySubtitleLanguage(): List<Pair<Tracks.Group, Int>> =
    sortedBy { (group, i) ->
        val format: Format = group.getTrackFormat(i)
        // A null language or label is passed as an empty string, so priority always receives
        // non-null text.
        SubtitleLanguageOrder.priority(format.language.orEmpty(), format.label.orEmpty())
    }
