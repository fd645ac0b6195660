/*
 * Draws one row of a settings category list, chosen by index from the item pairs. Each row is a
 * focus tile keyed by the category name. It attaches an optional focus requester from the shared
 * targets, passes Right presses to onEnter, and marks itself selected when its key equals the
 * current category. Clicks are reported through onSelect. The icon and label turn accent-colored
 * when the tile is focused or selected.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ItemContent(
    private val items: List<Pair<String, String>>,
    private val targets: SettingsFocusTargets?,
    private val onEnter: (String) -> Unit,
    private val category: String,
    private val onSelect: (String) -> Unit,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Each pair holds the category name first and the icon name second, and an index outside
        // the list throws.
        val (key, icon) = items[index]
        FocusTile(
            key = "settings:$key",
            modifier = Modifier.fillMaxWidth()
                .then(
                    targets?.categories?.get(key)?.let { Modifier.focusRequester(it) } ?: Modifier,
                )
                // Pressing right moves into the category's settings.
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.DirectionRight && event.type == KeyEventType.KeyDown) {
                        onEnter(key)
                        // Only the key-down of Right is consumed, so key-up and every other key
                        // fall through to normal handling.
                        true
                    } else {
                        false
                    }
                },
            selected = key == category,
            onClick = { onSelect(key) },
        ) { focused ->
            val tint = if (focused || key == category) SunnyColors.accent else SunnyColors.secondary
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LineIcon(icon, tint, Modifier.size(21.dp))
                SunnyText(key, color = tint, fontSize = 14.sp)
            }
        }
    }
}
