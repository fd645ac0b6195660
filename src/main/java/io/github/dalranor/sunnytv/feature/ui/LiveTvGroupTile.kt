/*
 * Draws one focusable tile in the live TV group column and wires up its focus and key handling. On
 * handset the tile is compact and single-line; otherwise it fills the width and allows two lines.
 * Focusing a tile selects its group only off handset. A click always selects the group and, off
 * handset with channels visible, moves focus into the channel grid.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.source.iptv.TvChannel
import kotlinx.coroutines.CoroutineScope

/** The group-column tile. */
internal class LiveTvGroupTile(
    private val handset: Boolean,
    private val groupFocus: Map<String, FocusRequester>,
    private val visible: List<TvChannel>,
    private val listState: LazyGridState,
    private val scope: CoroutineScope,
    private val groupDelegate: MutableState<String>,
    private val sourceFocus: FocusRequester,
    private val firstChannel: FocusRequester,
) {
    @Composable
    operator fun invoke(g: String) {
        // groupFocus must hold a requester for every group name passed in, because getValue throws
        // for a missing key. Each remember key list rebuilds its lambda when one of those inputs
        // changes.
        FocusTile(
            id = "tv:group:" + g,
            modifier = (if (handset) Modifier.widthIn(min = 72.dp) else Modifier.fillMaxWidth())
                .focusRequester(groupFocus.getValue(g))
                .focusProperties(
                    remember<FocusProperties.() -> Unit>(handset, g) {
                        {
                            // Example: on a large screen a group named "News" keeps the default up
                            // movement, while a blank name sends up to the source focus target.
                            if (handset || g.isBlank()) up = sourceFocus
                        }
                    },
                )
                .onPreviewKeyEvent(remember(handset, visible, listState, scope) { groupKeyHandler(handset, visible, listState, firstChannel, scope) }),
            selected = groupDelegate.value == g,
            onFocused = remember(handset, groupDelegate, g) { {
                // On handset, focus alone leaves the selected group unchanged; only a click
                // changes it.
                if (!handset) {
                    groupDelegate.value = g
                }
            } },
            onClick = remember(groupDelegate, g, handset, visible, listState, scope) { {
                groupDelegate.value = g
                // The emptiness check avoids entering an empty channel grid, so the click then
                // only updates the selection.
                if (!handset && visible.isNotEmpty()) enterChannels(visible, listState, firstChannel, scope)
            } },
        ) { _ ->
            Text(
                text = g,
                fontSize = if (g.length > 8) 17.sp else 20.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = if (handset) 1 else 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(4.dp, top = 8.dp, bottom = 8.dp),
            )
        }
    }
}
