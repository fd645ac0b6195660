/*
 * Builds one lazy-list item that holds a horizontal row of action buttons for a media entry. A
 * single key-preview modifier is applied to the row and to every button, so key presses can be
 * routed into the lower content area through handleMoveIntoContentKey. Each button either calls
 * onPlay, writes a panel key into the shared panel state, or calls an AppModel action directly.
 * Which button gets the initial focus requester depends on whether the entry is playable, its
 * type, and whether it can be favorited.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

import kotlinx.coroutines.CoroutineScope

private fun LazyListScope.entryActionRowItem(
    bridge: NavigationBridge,
    lowerTarget: String,
    contentMoving: MutableState<Boolean>,
    scope: CoroutineScope,
    list: LazyListState,
    motion: MotionTokens,
    lowerContentFocus: FocusRequester,
    item: MediaEntry,
    entryActionFocus: FocusRequester,
    onPlay: (MediaEntry, Boolean) -> Unit,
    panel: MutableState<String>,
    model: AppModel,
    episodic: Boolean,
    subtitlePreference: String,
    entryActionId: String,
) = item {
    // 操作行上的按键由它转入下方内容区
    val moveIntoContent: Modifier.() -> Modifier = remember(bridge, lowerTarget, contentMoving, scope, list, motion, lowerContentFocus) {
        {
            // Preview handlers run before the focused button sees the event, so the handler's
            // Boolean result decides whether the button still gets the key. The lambda is rebuilt
            // only when one of the remembered inputs changes.
            onPreviewKeyEvent { event ->
                handleMoveIntoContentKey(event, bridge, lowerTarget, lowerContentFocus, scope, contentMoving, list, motion)
            }
        }
    }
    // User scroll gestures are turned off, and focusGroup keeps the buttons together as one unit
    // for directional focus moves.
    StableLazyRow(
        modifier = Modifier.moveIntoContent().focusGroup(),
        contentPadding = PaddingValues(pageSidePadding, focusShadowTopGutter, pageSidePadding, focusShadowBottomGutter),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        userScrollEnabled = false,
    ) {
        // The same moveIntoContent lambda is passed in as focusMod, so each button also carries
        // the key handler.
        addEntryActions(item, model, episodic, moveIntoContent, entryActionFocus, onPlay, panel, subtitlePreference, entryActionId)
    }
}

private fun LazyListScope.addEntryActions(
    entry: MediaEntry,
    model: AppModel,
    episodic: Boolean,
    focusMod: (Modifier) -> Modifier,
    initial: FocusRequester,
    onPlay: (MediaEntry, Boolean) -> Unit,
    panel: MutableState<String>,
    subtitlePreference: String,
    entryActionId: String,
) {
    // For playable entries, Play passes true to onPlay. The resume button passes false and appears
    // only when the saved position is above zero; for example, positionMs 0 shows no resume
    // button.
    if (entry.isPlayable) {
        item { Button(onClick = { onPlay(entry, true) }, modifier = focusMod(Modifier).focusRequester(initial)) { SunnyText("播放") } }
        if (entry.positionMs > 0) item { Button(onClick = { onPlay(entry, false) }, modifier = focusMod(Modifier)) { SunnyText("继续 ${fmtDuration(entry.positionMs)}") } }
        item { Button(onClick = { panel.value = "watched" }, modifier = focusMod(Modifier)) { SunnyText(watchedActionLabel()) } }
        item { Button(onClick = { panel.value = "favorite" }, modifier = focusMod(Modifier)) { SunnyText(favoriteActionLabel()) } }
        item { Button(onClick = { panel.value = "queue" }, modifier = focusMod(Modifier)) { SunnyText(queueActionLabel()) } }
        // Shown only when the entry's own source is found in model.sources and supports subtitle
        // search; an unknown sourceId gives no button.
        if (model.sources.any { it.id == entry.sourceId && it.supportsSubtitleSearch }) item { Button(onClick = { panel.value = "subtitles" }, modifier = focusMod(Modifier)) { SunnyText(subtitleSearchActionLabel()) } }
    }
    if (model.canMarkPlayed(entry)) item { Button(onClick = { panel.value = "played" }, modifier = focusMod(Modifier)) { SunnyText(entry.basicInfoWatchedActionLabel()) } }
    if (entry.type in setOf("Series", "Season")) {
        // Series and Season entries put the initial focus requester on this button, and the label
        // picks the whole-series or this-season wording.
        item { Button(onClick = { onPlay(entry, false) }, modifier = focusMod(Modifier).focusRequester(initial)) { SunnyText(if (entry.type == "Series") "播放全剧" else "播放本季") } }
        item { Button(onClick = { onPlay(entry, true) }, modifier = focusMod(Modifier)) { SunnyText(entry.sourceBrowseActionLabel()) } }
    }
    if (entry.type in setOf("Series", "Season")) item { Button(onClick = { panel.value = "watchedEpisodes" }, modifier = focusMod(Modifier)) { SunnyText(episodeWatchedActionLabel()) } }
    if (entry.isPlayable || episodic) item { Button(onClick = { panel.value = "lower" }, modifier = focusMod(Modifier)) { SunnyText(lowerAreaActionLabel(subtitlePreference, episodic)) } }
    // Gets the initial focus only when no play button holds it, that is, when the entry is neither
    // playable nor a Series or Season.
    if (model.canFavorite(entry)) item { Button(onClick = { model.toggleFavorite(entry) }, selected = entry.isFavorite, contentDescription = favoriteActionDescription(entry, entryActionId), modifier = focusMod(Modifier).let { if (entry.isPlayable || entry.type in setOf("Series", "Season")) it else it.focusRequester(initial) }) { SunnyText(entry.favoritePoolActionLabel()) } }
    if (model.canDelete(entry)) item { Button(onClick = { model.deleteEntry(entry) }, modifier = focusMod(Modifier)) { SunnyText(entry.virtualFolderMembershipActionLabel()) } }
    // This is the last fallback for initial focus: the probe button takes it when neither the play
    // buttons nor the favorite button exist, for example on a non-playable folder that cannot be
    // favorited.
    item { Button(onClick = { model.openMediaProbe(entryActionId) }, modifier = focusMod(Modifier).let { if (entry.isPlayable || entry.type in setOf("Series", "Season") || model.canFavorite(entry)) it else it.focusRequester(initial) }) { SunnyText(mediaProbeActionLabel()) } }
}
