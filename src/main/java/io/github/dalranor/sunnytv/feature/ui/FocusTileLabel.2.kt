package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/// FocusTile 的内容:标签文字,不随焦点变化。
@Composable
internal fun BoxScope.FocusTileLabel(label: String, focused: Boolean) {
    // `focused` is not read; colour, size and 13dp vertical padding stay fixed regardless of
    // focus.
    SunnyText(label, modifier = Modifier.padding(vertical = 13.dp), color = SunnyColors.text, fontSize = 12.sp)
}
