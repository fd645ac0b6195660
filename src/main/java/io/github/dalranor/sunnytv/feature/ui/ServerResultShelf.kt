/*
 * Renders one server's results as a shelf inside a lazy list item, followed by that server's error
 * text in the secondary color.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import io.github.dalranor.sunnytv.core.model.MediaEntry

/**
 * Focus hooks depend on index equalling firstServer: with firstServer 2, only the shelf at index 2
 * gets backToInput and firstResult.
 */
internal class ServerResultShelf(
    private val name: String,
    private val items: List<MediaEntry>,
    private val firstResult: FocusRequester,
    private val onOpen: (MediaEntry) -> Unit,
    private val index: Int,
    private val firstServer: Int,
    private val backToInput: Modifier,
    private val error: String?
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Only the first server's shelf takes initial focus and can move back up to the input
        MediaShelf(name, items, modifier = if (index == firstServer) backToInput else Modifier, onClick = onOpen, focusRequester = if (index == firstServer) firstResult else null)
        // A null error adds nothing, and a non-null error is shown even when the shelf has items.
        error?.let { SunnyText(it, color = SunnyColors.secondary) }
    }
}
