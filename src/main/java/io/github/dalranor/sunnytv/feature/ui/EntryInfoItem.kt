/*
 * Adds a lazy-list item that shows an entry's summary line, genres and description in a padded
 * column; short limits the genres to a single line.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.MediaEntry

/** 基本信息：年份、评分、时长、分级、类型与简介。 */
internal fun LazyListScope.entryInfoItem(item: MediaEntry, short: Boolean) = item {
    Column(Modifier.padding(horizontal = pageSidePadding), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Non-positive numbers and a blank content rating are dropped before joining. For example,
        // year 2020, rating 8.26 and 5,400,000 ms give "2020  ·  ★ 8.3  ·  90 分钟", and partial
        // minutes are truncated.
        listOfNotNull(
            item.year.takeIf { it > 0 }?.toString(),
            item.rating.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
            item.durationMs.takeIf { it > 0 }?.let { "${it / 60000} 分钟" },
            item.contentRating.takeIf { it.isNotBlank() }
        ).joinToString("  ·  ").takeIf { it.isNotBlank() }?.let {
            SunnyText(it, color = SunnyColors.text, fontSize = 15.sp)
        }
        if (item.genres.isNotEmpty()) {
            SunnyText(item.genres.joinToString(" · "), color = SunnyColors.secondary, fontSize = 13.sp, maxLines = if (short) 1 else 2, overflow = TextOverflow.Ellipsis, hideFromAccessibility = false)
        }
        // A blank description shows a placeholder that is marked hidden from accessibility.
        SunnyText(item.overview.ifBlank { "暂无简介" }, color = SunnyColors.text, fontSize = 14.sp, maxLines = 8, overflow = TextOverflow.Ellipsis, lineHeight = 23.sp, hideFromAccessibility = item.overview.isBlank())
    }
}
