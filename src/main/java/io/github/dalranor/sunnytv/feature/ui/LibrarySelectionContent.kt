/*
 * Lists the libraries of the active media sources as toggles that choose which ones feed the home
 * carousel, saving the updated key collection on each click. When the model reports that all
 * libraries are used, no toggles are shown.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.AppModel

class LibrarySelectionContent(private val model: AppModel) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(Modifier.fillMaxWidth().padding(start = 18.dp).sunnyPanel(16.dp).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SunnyText("参与轮播的媒体库", color = SunnyColors.accent, fontSize = 14.sp)
            // Libraries are gathered per active source from its feed; a source with no feed adds
            // nothing.
            val allLibraries = model.activeEmbySources().flatMap { model.feeds[it.id]?.libraries.orEmpty() }
            if (allLibraries.isEmpty()) SunnyText("连接媒体服务后可选择媒体库", color = SunnyColors.secondary, fontSize = 12.sp)
            if (!model.heroUsesAllLibraries()) allLibraries.forEach { entry ->
                val checked = model.heroUsesAllLibraries() || model.settings.heroLibraryKeys.contains(entry.key)
                // The summary is the owning source's name, or empty when no source matches.
                ToggleRow(entry.title, model.sources.firstOrNull { it.id == entry.sourceId }?.name.orEmpty(), checked = checked) {
                    // Checked removes the key, unchecked adds it; the new collection replaces the
                    // stored one.
                    model.saveSettings(model.settings.copy(heroLibraryKeys = if (checked) model.settings.heroLibraryKeys - entry.key else model.settings.heroLibraryKeys + entry.key))
                }
            }
            // Shown only when no listed library's key is selected; the wording depends on the
            // all-libraries mode.
            if (allLibraries.count { model.settings.heroLibraryKeys.contains(it.key) } == 0) SunnyText(if (!model.heroUsesAllLibraries()) "当前来源没有勾选媒体库" else "当前来源将使用全部媒体库", color = SunnyColors.secondary, fontSize = 12.sp)
        }
    }
}
