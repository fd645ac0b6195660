/*
 * Renders a category tile's body as a padded row with an accent-colored menu icon followed by the
 * category name in semibold 17sp text.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implements the composable function type directly, so an instance can be passed wherever
 * box-scoped content receiving a focus flag is expected.
 */
private class CategoryTileContent(private val category: String) :
    @Composable (BoxScope, Boolean) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope, focused: Boolean) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LineIcon("menu", SunnyColors.accent)
            SunnyText(category, color = SunnyColors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
