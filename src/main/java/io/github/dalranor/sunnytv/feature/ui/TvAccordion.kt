/*
 * Lays out a horizontal TV shelf of media cards in which only the entries from a saved window
 * start onward are composed, the focused card can widen, and an optional "all" tile closes the
 * row. TvAccordionCards keeps the selection, window start, row focus and a deferred focus index in
 * state. select() changes these in response to D-pad keys and tile focus, and the state holders
 * are passed to rowFocusEffect, pendingEffect and revealEffect, which react after recomposition.
 * shelfMeasurePolicy places the tiles from per-slot Animatable flags. ShelfArtwork draws each
 * card, swapping artwork and crossfading between a short caption and a full title as the card
 * expands.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaLogic
import io.github.dalranor.sunnytv.core.model.ShelfWindow
import io.github.dalranor.sunnytv.feature.Route
import io.github.dalranor.sunnytv.feature.key
import kotlin.math.roundToInt

/**
 * The middle term matches cardHeight below, so the shelf is one card tall plus the focus-shadow
 * gutters above and below.
 */
val TvShelfHeight = focusShadowTopGutter + 165.dp + focusShadowBottomGutter

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TvAccordionCards(
    entries: List<MediaEntry>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    id: String,
    onMore: (() -> Unit)? = null,
) {
    // Returns before any state is remembered. The clamps below need at least one entry: with none,
    // selectedEntryIndex would be -1, and coerceIn(0, -1) throws.
    if (entries.isEmpty()) return
    val model = LocalAppModel.current
    val focusExpansionEnabled = model.settings.expandFocusedPoster
    val tokens = LocalMotion.current
    val pageContext = LocalPageKey.current
    val isPageActive = LocalPageActive.current
    val isSharedPage = LocalSharedMediaPage.current != null
    val sharedFocus = rememberSharedRowFocus(id)
    val returningFocusId = LocalSharedMediaPage.current?.returningFocusId
    val navigator = LocalHomeFocusNavigator.current
    val motion = LocalTvFocusMotion.current
    val density = LocalDensity.current
    // Saved per row id, so the window position survives recreation of the page.
    val visibleStartState = rememberSaveable(id) { mutableIntStateOf(0) }
    var visibleStart by visibleStartState
    var direction by remember { mutableIntStateOf(1) }
    // Holds the index whose focus request waits until the shifted window has recomposed. select()
    // sets it and pendingEffect consumes it.
    val pendingFocusState = remember { mutableStateOf<Int?>(null) }
    var pendingFocusIndex by pendingFocusState
    // Starts from the shared row focus, so a row that held focus before a shared transition is
    // drawn focused at once.
    val rowFocusedState = remember { mutableStateOf(sharedFocus) }
    var rowFocused by rowFocusedState
    val visualSelectedState = rememberSaveable("$id:visual") { mutableIntStateOf(selected) }
    var visualSelectedIndex by visualSelectedState
    val viewportWidth = remember { Animatable(0f) }
    // There is one requester per entry, but it is indexed by window position (visibleIndex), not
    // by entry index.
    val itemRequesters = remember(entries.size) { List(entries.size) { FocusRequester() } }
    val moreRequester = remember { FocusRequester() }

    LaunchedEffect(selected) { visualSelectedIndex = selected }
    // The count includes the "all" tile, so effectiveSelected may equal entries.size.
    // selectedEntryIndex folds that back onto the last entry: with 5 entries and onMore, a visual
    // index of 5 stays 5, and the entry index becomes 4.
    val itemCount = entries.size + if (onMore != null) 1 else 0
    val effectiveSelected = visualSelectedIndex.coerceIn(0, itemCount - 1)
    val selectedEntryIndex = effectiveSelected.coerceAtMost(entries.lastIndex)
    // The window never starts after the selected entry, so that entry is always laid out. A saved
    // start of 7 with selection 3 becomes 3.
    val safeVisibleStart = visibleStart.coerceIn(0, selectedEntryIndex)
    // Chooses the tile that focus lands on when it enters the group from outside. For example, a
    // restored index of 6 with the window at 4 gives requester 2; the coerceIn keeps an index past
    // the window in range.
    val enterFocus: (FocusDirection) -> FocusRequester = { requesterDirection ->
        // A shared page restores the tile its return names; without one (the fade transition) the
        // page's remembered tile is restored, when it is one of this row's.
        val restoredFocusId = if (isSharedPage) returningFocusId else model.focusMemory[pageContext]
        val restoredIndex = entries.indexOfFirst { "$id:${it.key}" == restoredFocusId }
        val targetIndex = when {
            // A restored index of -1 (none, or not one of this row's) or one left of the window
            // falls back to the first visible tile. Otherwise it is converted to a window
            // position.
            restoredIndex >= safeVisibleStart -> (restoredIndex - safeVisibleStart)
            else -> 0
        }.coerceIn(itemRequesters.indices)
        // The "all" tile is remembered as "$id:all".
        if (restoredFocusId == "$id:all" && onMore != null) moreRequester else itemRequesters[targetIndex]
    }
    // Row focus is only updated while the page is not shared or is active. While the shared row
    // focus is set, a loss of focus is ignored, so the row stays drawn as focused.
    val viewportModifier = modifier
        .fillMaxWidth()
        .height(TvShelfHeight)
        .clipToBounds()
        .testTag("$id:viewport")
        .onFocusChanged { state ->
            if ((!isSharedPage || isPageActive) && (state.hasFocus || !sharedFocus)) rowFocused = state.hasFocus
        }
        .focusProperties { enter = enterFocus }
        .focusGroup()
    BoxWithConstraints(viewportModifier) {
        val shadowGutter = focusShadowGutter
        val shadowTopGutter = focusShadowTopGutter
        val cardHeight = 165.dp
        val gap = 8.dp
        // Width left for cards after a shadow gutter on each side, kept at least 1 dp so the
        // widths derived from it stay positive.
        val mediaWidth = (maxWidth - shadowGutter * 2).coerceAtLeast(1.dp)
        // A 16:9 card at 165 dp tall is about 293.3 dp wide, and the 2:3 poster width is 110 dp.
        // Each is capped so it never exceeds the width above it.
        val maximumWide = (cardHeight * 16f / 9f).coerceAtMost(mediaWidth)
        val minimumWidth = (cardHeight * 2f / 3f).coerceAtMost(maximumWide)
        val artworkWidth: Dp? = if (navigator != null) minimumWidth else null
        // With a navigator, the request is twice the poster's dp value, rounded: 110 dp gives 220,
        // and never less than 64. Otherwise a fixed 640 is requested.
        val artworkRequestWidth = if (navigator != null) (2 * minimumWidth.value).roundToInt().coerceAtLeast(64) else 640
        val moreWidth = 108.dp.coerceAtMost(mediaWidth)
        // With expansion off, the focused card keeps the poster width.
        val focusedWidth = if (focusExpansionEnabled) maximumWide else minimumWidth
        val lastWideSlot = ShelfWindow.lastWideSlot(
            mediaWidth.value,
            focusedWidth.value,
            minimumWidth.value,
            gap.value
        )
        // Counts the entries from the window start to the end. takeLast(visibleItemCount) in the
        // layout composes exactly these.
        val visibleItemCount = entries.size - safeVisibleStart
        // These wrappers let the long-running effects read the newest callback and flags without
        // being restarted.
        val currentOnSelect = rememberUpdatedState(onSelect)
        val currentSharedFocus = rememberUpdatedState(sharedFocus)
        val currentActivation = rememberUpdatedState(!isSharedPage || isPageActive)

        // Moves the selection to [index], shifting the visible window and focusing the matching tile.
        fun select(index: Int) {
            // The upper bound reaches the "all" tile's index, entries.size, only when onMore is
            // present.
            val target = index.coerceIn(0, entries.lastIndex + if (onMore != null) 1 else 0)
            direction = if (target >= effectiveSelected) 1 else -1
            // The window is recomputed only for an entry. Selecting the "all" tile keeps the
            // current start.
            val nextStart = if (target <= entries.lastIndex) {
                ShelfWindow.startFor(target, safeVisibleStart, lastWideSlot)
            } else {
                safeVisibleStart
            }
            val startUnchanged = nextStart == safeVisibleStart
            visualSelectedIndex = target
            if (target <= entries.lastIndex) visibleStart = nextStart
            // Uses the same "$id:key" form that enterFocus matches against returningFocusId. The
            // "all" tile is stored as "$id:all". A page that is not the route (leaving) keeps its memory.
            if (pageContext == key(model.route)) model.focusMemory[pageContext] = "$id:${entries.getOrNull(target)?.key ?: "all"}"
            onSelect(target)
            // The "all" tile is always composed, so it can be focused at once. runCatching absorbs
            // the exception requestFocus throws when the requester is not yet attached to a node.
            if (target == entries.size && onMore != null) {
                runCatching { moreRequester.requestFocus() }
                pendingFocusIndex = null
            } else if (!startUnchanged || target > entries.lastIndex) {
                pendingFocusIndex = target
            } else {
                // With the window unchanged, the tile is focused directly at its window position:
                // with start 2 and target 4, that is requester 2.
                runCatching { itemRequesters[(target - safeVisibleStart).coerceIn(itemRequesters.indices)].requestFocus() }
                pendingFocusIndex = null
            }
        }

        // Restarts only when row focus or the navigator changes. The state holders are passed, not
        // their values, so the effect reads current values as it runs.
        LaunchedEffect(rowFocused, navigator) {
            rowFocusEffect(
                navigator = navigator,
                viewportWidth = viewportWidth,
                motion = motion,
                tokens = tokens,
                normalWidth = minimumWidth,
                gap = gap,
                pageActive = currentActivation,
                rowFocused = rowFocusedState,
                sharedRowFocus = currentSharedFocus,
                visibleStart = visibleStartState,
                visualSelectedIndex = visualSelectedState,
                currentOnSelect = currentOnSelect,
                pendingFocusIndex = pendingFocusState
            )
        }
        // Runs again once the pending index or window start changes, which is after the new window
        // has been composed.
        LaunchedEffect(pendingFocusIndex, visibleStart) {
            pendingEffect(
                entries = entries,
                moreRequester = moreRequester,
                itemRequesters = itemRequesters,
                pendingFocusIndex = pendingFocusState,
                visibleStart = visibleStartState
            )
        }
        // One expansion flag per window slot. A slot that is currently focused and expanded starts
        // at 1, so a rebuilt list does not animate open again.
        val itemFlags = remember(entries.size, id, focusExpansionEnabled) {
            List(entries.size) { index -> Animatable(if (focusExpansionEnabled && rowFocused && selectedEntryIndex - safeVisibleStart == index) 1f else 0f) }
        }
        val moreFlag = remember(id) { Animatable(0f) }
        // Holds the entry index whose artwork is shown wide, or -1 for none. ShelfArtwork compares
        // its entry index against it, and revealEffect is given it.
        val flagStateKey = remember(id, focusExpansionEnabled) {
            mutableIntStateOf(if (focusExpansionEnabled && rowFocused) selectedEntryIndex else -1)
        }
        // This is a window position, not an entry index, and it is -1 when expansion is off or the
        // row is unfocused.
        val focusedVisibleIndex = if (focusExpansionEnabled && rowFocused) selectedEntryIndex - safeVisibleStart else -1
        // A shift is only computed when the focused row has its "all" tile selected; otherwise
        // there is no offset.
        val revealOffset = if (rowFocused && effectiveSelected == entries.size) {
            ShelfWindow.revealAllOffset(
                visibleItemCount,
                minimumWidth.value,
                focusedWidth.value,
                gap.value,
                moreWidth.value,
                mediaWidth.value
            )
        } else {
            0f
        }
        LaunchedEffect(itemFlags, focusedVisibleIndex, selectedEntryIndex, rowFocused, revealOffset, tokens, navigator, focusExpansionEnabled) {
            revealEffect(
                navigator = navigator,
                focusExpansionEnabled = focusExpansionEnabled,
                selectedEntryIndex = selectedEntryIndex,
                itemFlags = itemFlags,
                tokens = tokens,
                rowFocused = rowFocusedState,
                flagStateKey = flagStateKey,
                moreFlag = moreFlag,
                revealOffset = revealOffset,
                focusedVisibleIndex = focusedVisibleIndex
            )
        }
        // The policy is rebuilt only when a sizing input or one of the Animatables it reads
        // changes.
        val measurePolicy = remember(density, visibleItemCount, minimumWidth, maximumWide, itemFlags, moreWidth, moreFlag, viewportWidth) {
            shelfMeasurePolicy(density, visibleItemCount, cardHeight, gap, shadowGutter, shadowTopGutter, minimumWidth, maximumWide, itemFlags, moreWidth, moreFlag, viewportWidth)
        }
        Layout(
            measurePolicy = measurePolicy,
            modifier = Modifier.fillMaxSize(),
            content = {
                entries.takeLast(visibleItemCount).forEachIndexed { visibleIndex, entry ->
                    val entryIndex = safeVisibleStart + visibleIndex
                    val itemFocusId = "$id:${entry.key}"
                    FocusTile(
                        id = itemFocusId,
                        modifier = Modifier.fillMaxHeight().focusRequester(itemRequesters[visibleIndex]).onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Left on the very first entry is consumed, so focus cannot leave the
                            // row to the left.
                            if (event.key == Key.DirectionLeft && entryIndex == 0) return@onPreviewKeyEvent true
                            // Entries left of the window are not laid out, so Left on its first tile
                            // selects the one before, moving the window back.
                            if (event.key == Key.DirectionLeft && visibleIndex == 0) {
                                select(entryIndex - 1)
                                return@onPreviewKeyEvent true
                            }
                            // Right on the last entry, or on the window's last wide slot in a row with
                            // an "all" tile, selects the next one, moving the window on; the last
                            // step reaches the "all" tile.
                            if (event.key == Key.DirectionRight && (entryIndex == entries.lastIndex || (visibleIndex == lastWideSlot && onMore != null))) {
                                select(entryIndex + 1)
                                return@onPreviewKeyEvent true
                            }
                            // Any other key falls through to the default focus search within the
                            // group.
                            false
                        },
                        shape = sunnyShape(15.dp),
                        selected = rowFocused && effectiveSelected == entryIndex,
                        onFocused = { if (effectiveSelected != entryIndex) select(entryIndex) },
                        onClick = { model.navigate(Route.Detail(entry)) },
                        sharedMedia = entry
                    ) {
                        ShelfArtwork(
                            entry = entry,
                            expandProgress = { itemFlags[visibleIndex].value },
                            cardWidth = maximumWide,
                            wide = flagStateKey.intValue == entryIndex,
                            requestWidth = artworkRequestWidth,
                            fixedWidth = artworkWidth
                        )
                    }
                }
                if (onMore != null) {
                    FocusTile(
                        id = "$id:all",
                        modifier = Modifier.focusRequester(moreRequester).onPreviewKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) true else false
                        },
                        onFocused = { select(entries.size) },
                        onClick = onMore
                    ) {
                        Column(
                            Modifier
                                .fillMaxSize()
                                .background(Color.White.copy(alpha = 0.045f))
                                .padding(horizontal = 6.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.Start
                        ) {
                            SunnyText("查看", color = Color.White, fontSize = 10.sp, lineHeight = 14.sp)
                            SunnyText("全部", color = Color.White, fontSize = 10.sp, lineHeight = 14.sp)
                        }
                    }
                }
            }
        )
    }
}

@Composable
private fun ShelfArtwork(
    entry: MediaEntry,
    expandProgress: () -> Float,
    cardWidth: Dp,
    wide: Boolean,
    requestWidth: Int,
    fixedWidth: Dp?
) {
    val tokens = LocalMotion.current
    // A text is shown only for a positive rating, with one decimal: a rating of 8 reads "★ 8.0".
    val rating = remember(entry.rating) { entry.rating.takeIf { it > 0 }?.let { "★ %.1f".format(it) } }
    val gradient = remember {
        Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = .06f), Color.Black.copy(alpha = .88f)))
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The wide card uses the wide artwork at a fixed 640 request; otherwise the primary
        // artwork uses the shelf's request width. A change of either crossfades over 180.
        Crossfade(
            targetState = remember(entry, wide, requestWidth) { if (wide) MediaLogic.wideArtwork(entry) to 640 else entry.primary to requestWidth },
            animationSpec = tokens.fade(180),
            label = "shelf-artwork"
        ) { (url, request) ->
            ArtworkView(entry, url, Modifier.fillMaxSize(), requestWidth = request)
        }
        // The gradient darkens toward the bottom so the white titles stay readable over any
        // artwork.
        Box(Modifier.fillMaxSize().background(gradient))
        if (rating != null) SunnyText(rating, Modifier.align(Alignment.TopStart).padding(7.dp), fontSize = 10.sp, color = Color.White)
        // requiredWidth lays the full title block out at the wide card's width even while the card
        // is narrow. Its alpha follows expansion, so it stays invisible until the card widens.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .requiredWidth((cardWidth - 26.dp).coerceAtLeast(1.dp))
                .padding(start = 13.dp, bottom = 13.dp)
                .graphicsLayer { alpha = expandProgress().coerceIn(0f, 1f) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SunnyText(entry.title, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 24.sp)
            SunnyText(entry.subtitle, Modifier.padding(top = 5.dp), fontSize = 11.sp, color = Color.White.copy(alpha = .82f), maxLines = 1)
        }
        // This short caption fades opposite to the title block: at progress 0.5, both are half
        // visible. With a fixed width given, the caption is held to the poster's width.
        SunnyText(
            entry.title,
            Modifier
                .align(Alignment.BottomStart)
                .then(if (fixedWidth != null) Modifier.width(fixedWidth) else Modifier)
                .padding(7.dp)
                .graphicsLayer { alpha = 1f - expandProgress().coerceIn(0f, 1f) },
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 15.sp,
            color = Color.White,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}
