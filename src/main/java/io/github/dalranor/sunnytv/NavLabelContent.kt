/*
 * Draws a navigation label as medium-weight text in the given ink, with its start padding and font
 * size both scaled by navScale.
 */
package io.github.dalranor.sunnytv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.ui.SunnyText

internal class NavLabelContent(
    private val navScale: Float,
    private val label: String,
    private val ink: Color,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // At navScale 1.5 the padding is 10.5 dp and the font 18 sp.
        SunnyText(label, Modifier.padding(start = (7 * navScale).dp), ink, fontSize = (12 * navScale).sp, fontWeight = FontWeight.Medium)
    }
}
