/*
 * Returns the entry's own overview, or, when that is blank, a fallback label picked from the
 * matching source's flags or kind.
 */
@file:JvmName("HeroOverviewKt")

package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind

fun heroOverview(
    entry: MediaEntry,
    sources: List<SourceConfig>,
): String = entry.overview.ifBlank {
    // An unmatched sourceId yields null, which fails every branch and falls to the generic label.
    val source = sources.firstOrNull { it.id == entry.sourceId }
    when {
        // Branches are checked in order, so a source matching several of them gets the first
        // label.
        source?.isUgreen == true -> "来自你的绿联云"
        source?.isJellyfin == true -> "来自你的 Jellyfin 媒体库"
        source?.kind == SourceKind.FNOS -> "来自你的飞牛影视"
        source?.kind == SourceKind.EMBY -> "来自你的 Emby 媒体库"
        else -> "来自你的媒体库"
    }
}
