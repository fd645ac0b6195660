/*
 * Renders the text labels shown inside tile boxes. One variant styles a group name by focus, by
 * whether it matches the selected group held in the shared state, and by handset versus
 * larger-screen sizing. The other draws a plain label in one fixed style.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A blank value stands for the all-channels entry and shows a fixed fallback label in placeholder
 * style. Example: when group.value is blank and value is blank, the tile counts as selected and
 * gets accent colour and semibold weight. Focus alone changes only the colour. Handsets use 13sp
 * text, one line, 16dp horizontal and 12dp vertical padding; other screens use 15sp, two lines,
 * 12dp and 14dp.
 */
@Composable
private fun BoxScope.FocusTileLabel(
    value: String,
    focused: Boolean,
    handset: Boolean,
    group: MutableState<String>,
) {
    SunnyText(value.ifBlank { "全部频道" }, color = if (focused || group.value == value) SunnyColors.accent else SunnyColors.text, fontSize = if (handset) 13.sp else 15.sp, maxLines = if (handset) 1 else 2, overflow = TextOverflow.Ellipsis, fontWeight = if (group.value == value) FontWeight.SemiBold else FontWeight.Normal, placeholder = value.isBlank(), modifier = Modifier.padding(horizontal = if (handset) 16.dp else 12.dp, vertical = if (handset) 12.dp else 14.dp))
}


/// FocusTile 的内容:标签文字,不随焦点变化。
@Composable
internal fun BoxScope.FocusTileLabel(label: String, focused: Boolean) {
    SunnyText(label, modifier = Modifier.padding(vertical = 13.dp), color = SunnyColors.text, fontSize = 12.sp)
}
