package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.MediaEntry

// A titled row of media items. Nothing is drawn when the list is empty.
@Composable
fun MediaShelf(
    title: String,
    list: List<MediaEntry>,
    enabled: Boolean = false,
    onFocus: (MediaEntry) -> Unit = {},
    focusRequester: FocusRequester? = null,
    onClick: (MediaEntry) -> Unit,
    horizontalPadding: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    if (list.isEmpty()) return
    Column {
        if (horizontalPadding > 0.dp) {
            Box(modifier = Modifier.padding(start = horizontalPadding)) {
                SectionTitle(title)
            }
        } else {
            SectionTitle(title)
        }
        // Clipping is turned off only when horizontalPadding is set, so cards still draw while
        // they scroll through the side padding.
        StableLazyRow(
            modifier = Modifier.fillMaxWidth().focusGroup(),
            contentPadding = if (horizontalPadding > 0.dp) {
                // The side inset equals the title's start padding, so the first card lines up with
                // the title. Top and bottom stay at 22dp.
                PaddingValues(horizontalPadding, 22.dp, horizontalPadding, 22.dp)
            } else {
                // This is 22dp on every side.
                PaddingValues(22.dp, 22.dp)
            },
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            clipToPadding = horizontalPadding <= 0.dp,
        ) {
            // Keys come from entry.key, so keys must be unique within the list, because a lazy row
            // rejects duplicate keys. Only the card at index 0 takes focusRequester, while the
            // caller's modifier goes on every card.
            itemsIndexed(list, key = { _, entry -> entry.key }) { index, entry ->
                MediaCard(
                    entry = entry,
                    enabled = enabled,
                    onFocus = onFocus,
                    onClick = { onClick(entry) },
                    modifier = if (index == 0 && focusRequester != null) modifier.focusRequester(focusRequester) else modifier,
                )
            }
        }
    }
}

// A message with a description and an optional action button.
@Composable
fun EmptyState(title: String, description: String, actionText: String? = null, onAction: () -> Unit = {}) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 36.dp), verticalArrangement = Arrangement.spacedBy(15.dp)) {
        SunnyText(title, color = SunnyColors.text, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
        SunnyText(description, color = SunnyColors.secondary, fontSize = 15.sp, lineHeight = 24.sp)
        // The button is shown only when actionText is non-null.
        if (actionText != null) Action(actionText, primary = true, prominent = true, onClick = onAction)
    }
}
