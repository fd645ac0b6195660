/*
 * Renders a subnav tile's label inside a Box scope. The tile whose title matches selected is
 * semi-bold, and the accent color marks that tile or any focused tile; every other tile uses the
 * secondary color at normal weight.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class SubnavTile(
    private val title: String,
    private val selected: String
) {
    @Composable
    operator fun BoxScope.invoke(focused: Boolean) {
        SunnyText(
            title,
            fontSize = 13.sp,
            fontWeight = if (title == selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (focused || title == selected) SunnyColors.accent else SunnyColors.secondary,
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 11.dp)
        )
    }
}
