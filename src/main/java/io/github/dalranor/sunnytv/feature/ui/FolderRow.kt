/*
 * Draws one folder entry as a full-width row with a library icon, the folder title and a trailing
 * arrow icon, spaced 12dp apart and vertically centred. It fills the content slot of a focusable
 * tile, receiving that tile's BoxScope and focus flag, though it uses neither, so it looks the
 * same whether focused or not.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.MediaEntry

internal class FolderRow(private val folder: MediaEntry) {
    @Composable
    operator fun invoke(focusTile: BoxScope, isFocused: Boolean) {
        val folder = this.folder
        val modifier = Modifier.fillMaxWidth().padding(16.dp)
        val verticalAlignment = Alignment.CenterVertically
        val horizontalArrangement = Arrangement.spacedBy(12.dp)
        Row(modifier, horizontalArrangement, verticalAlignment) {
            LineIcon("library", SunnyColors.accent)
            // weight(1.0f) gives the title whatever width the two icons leave, keeping the arrow
            // at the end.
            SunnyText(folder.title, Modifier.weight(1.0f), SunnyColors.text, 15.sp, marquee = false)
            LineIcon("arrow", SunnyColors.secondary)
        }
    }

}
