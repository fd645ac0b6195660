/*
 * Draws a tile's text label in the app text colour at 13sp with 12dp vertical padding. As a
 * BoxScope extension, it can only be called inside box content such as FocusTile's.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxScope.FontTileLabel(label: String) {
    SunnyText(
        text = label,
        color = SunnyColors.text,
        fontSize = 13.sp,
        modifier = Modifier.padding(vertical = 12.dp),
    )
}
