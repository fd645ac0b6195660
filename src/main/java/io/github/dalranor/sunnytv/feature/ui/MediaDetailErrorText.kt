/*
 * Shows a detail error message as one line of secondary-coloured text in a lazy-list item, inset
 * horizontally by the shared page side padding.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class MediaDetailErrorText(
    private val error: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        SunnyText(error, modifier = Modifier.padding(horizontal = pageSidePadding), color = SunnyColors.secondary)
    }
}
