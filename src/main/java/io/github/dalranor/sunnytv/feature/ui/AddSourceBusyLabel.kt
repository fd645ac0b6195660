/*
 * Shows the accent-coloured label for the add-source action, and switches its text whenever the
 * model's busy flag changes.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun BoxScope.AddSourceBusyLabel(
    model: AppModel,
    focused: Boolean,
) {
    // Text is picked from model.busy each time this composes, with 20 by 14 dp padding inside the
    // box.
    SunnyText(
        text = if (model.busy) "连接中…" else "验证并保存",
        color = SunnyColors.accent,
        fontSize = 15.sp,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
    )
}
