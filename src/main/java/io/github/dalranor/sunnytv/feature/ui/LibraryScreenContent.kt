/*
 * Lays out a library page as a backdrop behind one vertically scrolling grid, with a loading
 * overlay on top while the carousel refreshes. A remembered lambda measures the first two grid
 * items and turns the grid's scroll position into a fraction, which either slides the backdrop up
 * or is passed to it. Poster width and viewport width give the column count. The grid holds the
 * banner, the tools row, then folders, an episode list or card cells with numbered focus ids. An
 * effect moves the tools row or reveals folders while the row has focus at the top.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.core.model.BackgroundMaskPolicy
import io.github.dalranor.sunnytv.core.model.BannerArtworkPolicy
import io.github.dalranor.sunnytv.core.model.BannerScrollTracker
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaPage
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route

import kotlinx.coroutines.CoroutineScope

/** Library page body: a scroll-linked backdrop behind the vertically scrolling grid viewport. */
@Composable
internal fun BoxWithConstraintsScope.LibraryScreenContent(
    model: AppModel,
    library: MediaEntry,
    gridState: LazyGridState,
    hero: MediaEntry?,
    episodeContainer: Boolean,
    episodeLayout: String,
    mode: String,
    page: MediaPage?,
    gridFocus: GridFocusNavigator,
    toolsSettling: MutableState<Boolean>,
    folderMoving: MutableState<Boolean>,
    heroEntry: FocusRequester,
    scope: CoroutineScope,
    toolsTopInsetPx: Int,
    motion: MotionTokens,
    sortEntry: FocusRequester,
    carousel: List<MediaEntry>,
    heroSelected: MutableIntState,
    candidate: MutableState<MediaEntry?>,
    onPlay: (MediaEntry, Boolean) -> Unit,
    toolsTopInset: Dp,
    toolsHeightPx: MutableIntState,
    toolsEntry: FocusRequester,
    folderMode: MutableState<Boolean>,
    toolsHasFocus: MutableState<Boolean>,
    folderEntries: List<MediaEntry>,
    folderRequesters: List<FocusRequester>,
    moreFoldersEntry: FocusRequester,
    toolsLeaving: MutableState<Boolean>,
    sort: MutableState<String>,
    ascending: MutableState<Boolean>,
    subtitlePreference: String,
    green: Boolean,
    moreFolders: Boolean,
    toolsEntering: MutableState<Boolean>,
    chooser: MutableState<String>,
) {
    // Takes plain dp values of the box's size together with the viewport's portrait setting.
    val portrait = BannerArtworkPolicy.portrait(maxWidth.value, maxHeight.value, bannerViewportPortrait())
    // Is null when no source matches the library's sourceId, which makes `seas` false.
    val source = model.sources.firstOrNull { it.id == library.sourceId }
    // This is the box's full height in pixels, floored at 1 so the viewport handed to the tracker
    // is always positive.
    val statusBarPx = with(LocalDensity.current) { maxHeight.toPx() }.coerceAtLeast(1f)
    val bannerFollowsScroll = model.settings.heroBackdropFollowsScroll
    // Keyed on the library key, so a new tracker and fresh measurements come with each library.
    val bannerScrollTracker = remember(library.key) { BannerScrollTracker() }
    // Returns a lambda, not a value, so the grid's layout and scroll state are read only where it
    // is invoked: in the backdrop's graphicsLayer or its scrollFraction.
    val bannerScrollFraction = remember(
        gridState,
        bannerScrollTracker,
        statusBarPx,
    ) {
        {
            val info = gridState.layoutInfo
            // Only items 0 and 1, the banner and the tools row, are measured; later cards never
            // reach the tracker.
            info.visibleItemsInfo
                .filter { it.index < 2 }
                .forEach { bannerScrollTracker.measure(it.index, it.size.height) }
            bannerScrollTracker.fraction(
                firstIndex = gridState.firstVisibleItemIndex,
                firstOffset = gridState.firstVisibleItemScrollOffset,
                spacing = info.mainAxisItemSpacing,
                viewport = statusBarPx,
            )
        }
    }
    CinemaBackdrop(
        hero = hero ?: library,
        modifier = Modifier.graphicsLayer {
            // Exactly one branch uses the fraction. When following scroll, the backdrop shifts up
            // by the policy's fraction times the height and gets 0 as scrollFraction. Otherwise it
            // stays put and receives the raw fraction.
            translationY = if (bannerFollowsScroll) {
                -BackgroundMaskPolicy.fraction(bannerScrollFraction()) * statusBarPx
            } else {
                0f
            }
        },
        seas = source != null && source.kind == SourceKind.EMBY && !source.isUgreen,
        scrollFraction = {
            if (bannerFollowsScroll) 0f else bannerScrollFraction()
        },
    )

    // The viewport minus the top padding, but never below 240dp.
    val bannerHeight = (maxHeight - pageTopPadding).coerceAtLeast(240.dp)
    // Numbered episodes give the narrowest cells, then Poster mode, then wide cards, whose width
    // depends on LocalCompact.
    val posterWidth = if (episodeContainer && episodeLayout == "numbers") {
        68.dp
    } else if (mode == "Poster") {
        132.dp
    } else {
        if (LocalCompact.current) 160.dp else 230.dp
    }
    val episodeList =
        episodeContainer && episodeLayout == "vertical"
    // n cards with 17dp gaps need n·w + (n−1)·17, so adding one gap to the width divides evenly.
    // With 913dp usable and 230dp posters, 930 / 247 = 3.76, which gives 3 columns. A vertical
    // episode list always has one column.
    val columns = if (episodeList) {
        1
    } else {
        ((maxWidth - pageSidePadding * 2 + 17.dp) / (posterWidth + 17.dp))
            .toInt()
            .coerceAtLeast(1)
    }
    // Is empty while no page has loaded.
    val items = page?.items.orEmpty()
    // While the tools row holds focus with the banner still at the top: the page's opening focus on
    // the sort action goes through libraryEnterTools once the cards are in, as down from the banner
    // does, so the row moves up under the navigation with the grid below it; 按文件夹's folders (or
    // its message) are brought into view once they are in, focus staying on that action.
    val bridge = LocalNavigationBridge.current
    // True only in folder mode once the folders page for this library is in the model.
    val foldersShown = folderMode.value && model.pages["folders:${library.key}"] != null
    // Runs again whenever tools focus, whether cards exist, or whether folders are shown changes.
    LaunchedEffect(toolsHasFocus.value, items.isNotEmpty(), foldersShown) {
        // Does nothing unless the tools row holds focus and the grid's first visible item is still
        // the banner.
        if (!toolsHasFocus.value || gridState.firstVisibleItemIndex != 0) return@LaunchedEffect
        if (foldersShown) {
            // One frame first, so the grid has laid out what came in.
            withFrameNanos { }
            gridState.revealItem(FolderGridIndex, motion)
        } else if (items.isNotEmpty() && !folderMode.value && bridge?.contentFocus == "library-sort") {
            // A null bridge, or a content focus other than "library-sort", skips this call.
            libraryEnterTools(scope, toolsEntering, toolsSettling, toolsTopInsetPx, motion, gridState, sortEntry)
        }
    }
    // More pages remain while fewer items are loaded than the page reports in total.
    val hasMore = page != null && items.size < page.total
    // A known total never falls below the loaded count. With no page yet, 4 columns reserve 12
    // cells and 5 columns reserve 15.
    val total = if (episodeContainer || page != null) {
        (page?.total ?: items.size).coerceAtLeast(items.size)
    } else {
        // Unknown total before the first page: reserve at least three rows.
        (columns * 3).coerceAtLeast(12)
    }
    // Episode containers show only loaded items. Elsewhere the grid counts not-yet-loaded cells,
    // which draw nothing until their item arrives.
    val gridCount = if (episodeContainer) items.size else total

    // Focus ids: 1 is the row above the cards, card `index` has id `index + 2`.
    @Composable
    fun mediaNavigation(columns: Int, count: Int, index: Int): Modifier {
        // With 4 columns and 10 cards, index 5 (id 7) moves down to id 11. Index 6 (id 8) has no
        // card below it, but it is in row 1 of rows 0–2, so it goes to count + 1 = 11, the last
        // card. Index 9 has no down target.
        val id = index + 2
        return Modifier.gridFocusTarget(
            gridFocus,
            id,
            if (index < columns) 1 else id - columns,
            if (index + columns < count) {
                columns + id
            } else if (index / columns < (count - 1).coerceAtLeast(0) / columns) {
                // A card above a shorter last row moves down to the last card.
                count + 1
            } else {
                null
            },
        )
    }

    // The lambda reads live focus, folder and settling motion each time the viewport asks.
    StableVerticalViewport(
        moving = remember(gridFocus, toolsSettling) {
            { gridFocus.moving || folderMoving.value || toolsSettling.value }
        },
        0.dp,
    ) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            state = gridState,
            modifier = Modifier
                .fillMaxSize()
                .testTag("library:scroll"),
        ) {
            // The banner fills a whole grid line, using the hero or, failing that, the library
            // itself.
            item(
                key = "hero",
                span = { GridItemSpan(maxLineSpan) },
                content = LibraryBannerItem(
                    heroEntry, scope, toolsSettling, toolsTopInsetPx, motion, gridState, sortEntry, gridFocus, model,
                    library, toolsEntering, portrait, hero ?: library, carousel, heroSelected, candidate, onPlay, bannerHeight,
                ),
            )
            item(key = "tools", span = { GridItemSpan(maxLineSpan) }) {
                with(
                    LibraryToolsItem(
                        toolsTopInset, toolsHeightPx, green, toolsEntry, gridFocus, gridCount, toolsHasFocus, folderMode,
                        folderEntries, scope, toolsTopInsetPx, motion, gridState, sortEntry, folderRequesters, moreFoldersEntry,
                        hero ?: library, toolsLeaving, toolsSettling, heroEntry, sort, ascending, subtitlePreference,
                        episodeContainer, library, episodeLayout, mode, model, page, folderMoving, toolsEntering, chooser,
                    ),
                ) { Content() }
            }
            // Folder mode shows folder items instead of cards. A vertical episode layout puts all
            // loaded episodes into one full-width item.
            if (folderMode.value) {
                libraryFolderItems(
                    model, library, model.pages["folders:${library.key}"] != null, folderEntries, folderRequesters, moreFolders,
                    moreFoldersEntry, scope, folderMoving, toolsTopInsetPx, motion, gridState, sortEntry,
                )
            } else if (episodeList) {
                item(key = "episodes", span = { GridItemSpan(maxLineSpan) }) {
                    with(LibraryEpisodesItem(gridFocus, items, hasMore, model, library, sort, ascending)) { Content() }
                }
            }
            // Shows an error row only when the model has an error under the key for this library's
            // current sort field and direction.
            model.errors[model.libraryKey(library, sort.value, ascending.value)]?.let { error ->
                item(key = "error", span = { GridItemSpan(maxLineSpan) }, content = LibraryLoadErrorItem(error, model, library, sort, ascending))
            }
            // Room for a screen under the tools row, as the cards gave, so the few folders (or their
            // message) leave the row where the page had it and show under it.
            if (folderMode.value) item(key = "folders:room", span = { GridItemSpan(maxLineSpan) }) {
                // The screen height minus the measured tools row, floored at zero.
                Spacer(Modifier.height((maxHeight - with(LocalDensity.current) { toolsHeightPx.intValue.toDp() }).coerceAtLeast(0.dp)))
            }
            // Cards appear only outside folder mode and outside the vertical episode list. Each
            // cell wraps the item at its index, if that item is loaded.
            if (!folderMode.value && !episodeList) items(
                gridCount,
                span = { GridItemSpan(1) },
            ) { index ->
                items.getOrNull(index)?.let {
                    // A folder opens in place through the model; any other item navigates to its
                    // detail route.
                    MediaCard(
                        item = it,
                        wide = mode != "Poster",
                        onClick = { if (it.isFolder) model.open(it) else model.navigate(Route.Detail(it)) },
                        modifier = mediaNavigation(columns, gridCount, index),
                    )
                }
            }
        }
    }
    // Drawn after the grid so it covers the whole box while refreshing.
    if (model.carouselRefreshing) {
        SunnyBrandLoading(
            visible = true,
            modifier = Modifier.matchParentSize(),
            testTag = "library:loading",
            true,
        )
    }
}
