/*
 * Renders an action tile's label as one semibold line, meant for use inside an AnimatedVisibility
 * block.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.text.trimStart

internal class ActionLabelContent(
    private val label: String,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
    ) {
        // Strip leading glyph markers; the tile draws its icon separately.
        val expandedFitText = label.trimStart('▶', '✓', '♡', '♥', 'ⓘ', '≋', '▱', ' ')
        SunnyText(
            text = expandedFitText,
            modifier = Modifier.padding(start = 8.dp),
            color = SunnyColors.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
