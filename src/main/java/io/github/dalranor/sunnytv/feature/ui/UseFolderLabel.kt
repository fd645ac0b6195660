/*
 * Renders a tile label in the accent colour whose text depends on model.busy: one string while
 * busy, another otherwise. The tile scope and focus flag are ignored, so the label never changes
 * with focus.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.feature.AppModel

internal class UseFolderLabel(private val model: AppModel) {
    @Composable
    operator fun invoke(focusTile: BoxScope, isFocused: Boolean) {
        val modifier = Modifier.padding(16.dp)
        val text = if (this.model.busy) "保存中…" else "使用此目录"
        SunnyText(text, modifier, SunnyColors.accent, 15.sp)
    }

}
