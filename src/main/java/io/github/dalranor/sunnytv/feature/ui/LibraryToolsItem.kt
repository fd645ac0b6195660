/*
 * Renders a pinned tools header for a library grid: a title with an entry count, a focus-driven
 * row of sort, subtitle, episode-or-mode and folder controls, and an optional help note.
 * LibraryToolsItem takes all of its state from the caller. Its Content, run inside a lazy grid
 * item, writes the measured header height and the row's focus status back into shared mutable
 * states. Key presses in the row are first offered to libraryToolsKeyHandler, which is given the
 * folder, grid, motion and focus-requester state.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaPage
import io.github.dalranor.sunnytv.feature.AppModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: the MutableState and MutableIntState fields are owned by the caller,
 * and this class reads or writes them during composition and in callbacks, so other code sees
 * changes to the toolbar height, focus, folder mode, sort and chooser.
 */
internal class LibraryToolsItem(
    private val toolsTopInset: Dp,
    private val toolsHeightPx: MutableIntState,
    private val green: Boolean,
    private val toolsEntry: FocusRequester,
    private val gridFocus: GridFocusNavigator,
    private val totalSlots: Int,
    private val toolsHasFocus: MutableState<Boolean>,
    private val folderMode: MutableState<Boolean>,
    private val folderEntries: List<MediaEntry>,
    private val scope: CoroutineScope,
    private val toolsTopInsetPx: Int,
    private val motion: MotionTokens,
    private val gridState: LazyGridState,
    private val sortEntry: FocusRequester,
    private val folderRequesters: List<FocusRequester>,
    private val moreFoldersEntry: FocusRequester,
    private val hero: MediaEntry,
    private val toolsLeaving: MutableState<Boolean>,
    private val toolsSettling: MutableState<Boolean>,
    private val heroEntry: FocusRequester,
    private val sort: MutableState<String>,
    private val ascending: MutableState<Boolean>,
    private val subtitlePreference: String,
    private val episodeContainer: Boolean,
    private val library: MediaEntry,
    private val episodeLayout: String,
    private val mode: String,
    private val model: AppModel,
    private val page: MediaPage?,
    private val folderMoving: MutableState<Boolean>,
    private val toolsEntering: MutableState<Boolean>,
    private val chooser: MutableState<String>,
) {
    /**
     * Declared as an extension on LazyGridItemScope, so it can only be called from inside a lazy
     * grid item.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        val toolsHasFocus = toolsHasFocus
        val folderMode = folderMode
        val sort = sort
        val ascending = ascending
        val toolsLeaving = toolsLeaving
        val toolsSettling = toolsSettling
        val folderMoving = folderMoving
        val toolsEntering = toolsEntering
        val chooser = chooser
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Outer row spans the full width. The size check below writes the height only when it
            // differs, so an unchanged size does not write the state again and does not invalidate
            // code that reads toolsHeightPx.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pageSidePadding)
                    .padding(top = toolsTopInset)
                    // Records the measured toolbar height.
                    .onSizeChanged { size ->
                        if (toolsHeightPx.intValue != size.height) toolsHeightPx.intValue = size.height
                    }
                    .testTag("library:pinned-tools"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val compact = LocalCompact.current
                Row(
                    modifier = Modifier
                        .widthIn(max = if (compact) 190.dp else 360.dp)
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A weight with fill = false lets the title shrink and ellipsize to make room
                    // for the count beside it, without stretching to fill the width when it is
                    // short.
                    SunnyText(
                        text = library.title + " · " + uiText("全部内容"),
                        modifier = Modifier.weight(1f, fill = false),
                        color = SunnyColors.text,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        localize = false,
                    )
                    if (!LocalCompact.current) {
                        // A null page shows a count of 0.
                        SunnyText("${page?.total ?: 0} 个条目", color = SunnyColors.secondary, fontSize = 11.sp, maxLines = 1)
                    }
                }
                Spacer(Modifier.width(18.dp))
                // Keyed on the state object, so the same lambda instance is reused across
                // recompositions. hasFocus is true while this row or any of its children holds
                // focus.
                val toolsFocusChanged = remember(toolsHasFocus) { { state: FocusState -> toolsHasFocus.value = state.hasFocus } }
                // The handler is rebuilt only when one of the listed keys changes, and the same
                // instance is reused otherwise.
                val toolsKeyHandler = remember(
                    folderMode, folderEntries, scope, toolsTopInsetPx, motion, gridState, sortEntry,
                    folderRequesters, moreFoldersEntry, hero, toolsLeaving, toolsSettling, heroEntry,
                ) {
                    libraryToolsKeyHandler(folderMode, folderEntries, scope, toolsTopInsetPx, motion, gridState, sortEntry, folderRequesters, moreFoldersEntry, hero, toolsLeaving, toolsSettling, heroEntry, folderMoving, toolsEntering)
                }
                // Scrolling by the user is turned off, so the row moves only as focus moves.
                // Because onPreviewKeyEvent is attached here, the key handler sees each key before
                // the focused child does. focusGroup makes the row act as one unit for focus
                // search.
                StableLazyRow(
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(toolsEntry)
                        .gridFocusTarget(gridFocus, 1, null, if (!folderMode.value && totalSlots > 0) 2 else null)
                        .onFocusChanged(toolsFocusChanged)
                        .onPreviewKeyEvent(toolsKeyHandler)
                        .focusGroup(),
                    contentPadding = PaddingValues(
                        start = focusShadowGutter,
                        top = focusShadowTopGutter,
                        end = focusShadowGutter,
                        bottom = focusShadowBottomGutter,
                    ),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    userScrollEnabled = false,
                ) {
                    item { LibraryToolsSortRow(sortEntry, sort, ascending, chooser) }
                    item { LibraryToolsSubtitleRow(subtitlePreference, chooser) }
                    // Episode containers get the episode-layout control and no folder toggle,
                    // which gives three items. Every other library gets the mode control and the
                    // folder toggle, which gives four.
                    if (episodeContainer) {
                        item { LibraryToolsEpisodeRow(library, episodeLayout) }
                    } else {
                        item { LibraryToolsModeRow(mode, model, library) }
                    }
                    if (!episodeContainer) item { LibraryToolsFolderRow(folderMode) }
                }
            }
            // The help note appears only when green is set and folder mode is off.
            if (green && !folderMode.value) {
                SunnyText(
                    text = "本地排序仅在 SunnyTV 内生效，首次需读取完整目录；缺少的数据排在最后。",
                    modifier = Modifier.testTag("ugreen:local-sort-help").padding(horizontal = pageSidePadding),
                    color = SunnyColors.secondary,
                    fontSize = 12.sp,
                    lineHeight = 19.sp,
                )
            }
        }
    }
}
