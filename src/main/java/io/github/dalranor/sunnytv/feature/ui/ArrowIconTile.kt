/*
 * Draws an arrow line icon, 22 dp square and in the accent color, through an invoke operator that
 * can only be called inside a BoxScope.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private object ArrowIconTile {
    @Composable
    operator fun BoxScope.invoke(focused: Boolean) {
        LineIcon(
            name = "arrow",
            color = SunnyColors.accent,
            modifier = Modifier.size(22.dp)
        )
    }
}
