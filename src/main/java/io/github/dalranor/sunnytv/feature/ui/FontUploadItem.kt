/*
 * Offers two LAN font-upload actions, for the interface and the subtitle font. Each click stores
 * which font in fontTarget, then raises the shared fontUpload flag.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

// 字体
// ─────────────────────────────────────────────────────────────────────

internal class FontUploadItem(
    private val fontTarget: MutableState<String>,
    private val fontUpload: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Writes "system" as the target for the interface font; the subtitle row differs only
            // in label, id and the "subtitle" target.
            Action(uiText("界面字体") + " · " + uiText("局域网上传字体"), "font:lan-upload", icon = "cast", dense = true) { fontTarget.value = "system"; fontUpload.value = true }
            Action(uiText("字幕字体") + " · " + uiText("局域网上传字体"), "font:lan-upload-subtitle", icon = "cast", dense = true) { fontTarget.value = "subtitle"; fontUpload.value = true }
        }
    }
}
