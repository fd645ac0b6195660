/*
 * Lists the chapters as rows labelled with their start clock and name, and each row drives
 * playback through the given PlayerActivity; a dimmed notice appears when there are no chapters.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.core.model.MediaChapter
import io.github.dalranor.sunnytv.feature.ui.SunnyText

@Composable
internal fun ColumnScope.ChapterPanelSheet(chapters: List<MediaChapter>, activity: PlayerActivity) {
    // With no chapters the LazyColumn below still composes with zero items, so this notice stands
    // alone.
    if (chapters.isEmpty()) SunnyText("此媒体没有章节", color = Color.White.copy(alpha = 0.7f))
    // heightIn caps the list at 500.dp, so a long chapter list scrolls inside the sheet instead of
    // stretching it.
    LazyColumn(modifier = Modifier.heightIn(max = 500.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selecting a chapter seeks to its start and closes the panel; focus enters at the first.
        items(chapters.size) { index -> val chapter = chapters[index]; PlayerOption(PlayerActivity.clock(chapter.startMs) + "  ·  " + chapter.name, autoFocus = index == 0, icon = "chapters") { activity.seekToAbsolute(chapter.startMs); activity.panel = "" } }
    }
}
