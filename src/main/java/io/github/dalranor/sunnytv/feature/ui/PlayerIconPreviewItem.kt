/*
 * Lazy list item that shows the player icon theme preview for the current settings, passing
 * comfortableIcons through unchanged.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.dalranor.sunnytv.feature.AppModel

internal class PlayerIconPreviewItem(
    private val model: AppModel,
    private val comfortableIcons: Boolean,
) {
    @Composable
    fun LazyItemScope.item() {
        PlayerIconThemePreview(model.settings, comfortableIcons)
    }
}
