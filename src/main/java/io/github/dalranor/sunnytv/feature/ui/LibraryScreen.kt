/*
 * Builds the media library pages: a grid of every library, and a single library's page with a
 * banner carousel, a tools row, and either its cards or its folders. LibraryScreen owns the page
 * state: sort, direction, folder mode, the open chooser, the banner selection, focus requesters,
 * and the flags that mark tools or folder focus moves in flight. It hands all of this to
 * LibraryScreenContent, while the helpers here read and write the same holders. Pages, carousels,
 * folders, loading flags and errors live in the app model's maps under keys built from the library
 * key. Loads are started here, and their results are read back by key on recomposition. The tools
 * and folder focus moves launch coroutines, each guarded by its own flag, and every flag is
 * cleared when its move ends or is cancelled.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.Presentation
import io.github.dalranor.sunnytv.core.model.SubtitlePreference
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Episode layouts a season's episodes can be shown in, with their labels and icons. */
private val episodeLayouts = listOf(
    Triple("horizontal", "横向", "layers"),
    Triple("vertical", "列表", "list"),
    Triple("numbers", "编号", "numbers"),
)

/** Grid index of the first folder: the banner is at 0 and the tools row at 1. */
internal const val FolderGridIndex = 2

/** Every media library of the home feed, as a grid of library cards. */
@Composable
fun LibrariesScreen() {
    val model = LocalAppModel.current
    // Libraries from every active source are joined in source order, and a source with no feed
    // entry adds none.
    val libraries = model.activeEmbySources().flatMap { model.feeds[it.id]?.libraries.orEmpty() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val gap = 18.dp
        // n cards of 240dp need n - 1 gaps, so they fit when 258n - 18 is at most the usable
        // width, and adding one gap before dividing turns that into a plain floor. With 1000dp
        // usable, (1000 + 18) / 258 = 3.9 gives 3 columns, and very narrow widths still get 1.
        val columns = ((maxWidth - pageSidePadding * 2 + gap) / (240.dp + gap)).toInt().coerceAtLeast(1)
        val gridState = rememberLazyGridState()
        val navigator = rememberGridFocusNavigator(gridState)
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            state = gridState,
            modifier = Modifier.fillMaxSize().testTag("libraries:grid"),
            contentPadding = PaddingValues(start = pageSidePadding, top = pageTopPadding, end = pageSidePadding, bottom = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle("所有媒体库") }
            // Item keys are the libraries' own keys, and a lazy grid needs them to be unique
            // across all sources.
            items(libraries.size, key = { libraries[it].key }) { index ->
                LibraryGridItem(libraries, index, navigator, columns, libraries, model)
            }
            // The empty state is added only when no library is listed, while the cloud entry below
            // is always the grid's last item.
            if (libraries.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                EmptyState("暂无媒体库", "连接媒体服务器后，这里会列出它的全部媒体库。")
            }
            // CloudDrive2 folders are not libraries: the cloud page lists them and opens each one.
            item(span = { GridItemSpan(maxLineSpan) }) { Box { Action("云盘", "libraries:cloud") { model.navigate(Route.Cloud) } } }
        }
    }
}

/**
 * One library (or a folder opened as one): the state the library page body works with, its
 * loads and the choosers of its tools row.
 */
@Composable
fun LibraryScreen(library: MediaEntry, onPlay: (MediaEntry, Boolean) -> Unit) {
    val model = LocalAppModel.current
    val settings = model.settings
    val scope = rememberCoroutineScope()
    val motion = LocalMotion.current
    val density = LocalDensity.current
    val gridState = rememberLazyGridState()
    val gridFocus = rememberGridFocusNavigator(gridState)
    // Sort, direction, folder mode and banner selection are saved under the library key. They
    // survive configuration changes and start fresh when another library is shown. The chooser and
    // the motion flags below are only remembered.
    val sort = rememberSaveable(library.key) { mutableStateOf("DateCreated") }
    val ascending = rememberSaveable(library.key) { mutableStateOf(false) }
    val folderMode = rememberSaveable(library.key) { mutableStateOf(false) }
    // An empty value means no dialog is open; "sort" and "subtitle" open the dialogs at the end of
    // this function.
    val chooser = remember { mutableStateOf("") }
    val heroSelected = rememberSaveable(library.key) { mutableIntStateOf(0) }
    val toolsSettling = remember { mutableStateOf(false) }
    val folderMoving = remember { mutableStateOf(false) }
    val toolsEntering = remember { mutableStateOf(false) }
    val toolsLeaving = remember { mutableStateOf(false) }
    val toolsHasFocus = remember { mutableStateOf(false) }
    val toolsHeightPx = remember { mutableIntStateOf(0) }
    val heroEntry = remember { FocusRequester() }
    val sortEntry = remember { FocusRequester() }
    val toolsEntry = remember { FocusRequester() }
    val moreFoldersEntry = remember { FocusRequester() }
    // A library whose source is not in the model's sources gets null here, which makes green
    // false.
    val source = model.sources.firstOrNull { it.id == library.sourceId }
    // Only seasons count as episode containers.
    val episodeContainer = library.type == "Season"
    // One stored value per library serves two readings. A valid layout name sets episodeLayout,
    // one of the three artwork names sets mode, and anything else falls back to horizontal and
    // Poster. A season storing vertical therefore shows Poster artwork.
    val stored = settings.libraryArtworkModes[library.key]
    val episodeLayout = stored?.takeIf { layout -> episodeLayouts.any { it.first == layout } } ?: "horizontal"
    val mode = stored?.takeIf { it in setOf("Poster", "Thumb", "Banner") } ?: "Poster"
    // The key depends on sort and direction, so changing either points at another cached page,
    // which the first effect below loads if it is missing.
    val pageKey = model.libraryKey(library, sort.value, ascending.value)
    val page = model.pages[pageKey]
    val foldersPage = model.pages["folders:${library.key}"]
    val folderEntries = foldersPage?.items.orEmpty()
    // Requesters are rebuilt whenever the folder count changes, so after more folders arrive all
    // of them are new and index i still matches folder i.
    val folderRequesters = remember(folderEntries.size) { List(folderEntries.size) { FocusRequester() } }
    // The banner uses the separate carousel page once it exists, otherwise the first seven loaded
    // items. It is empty while neither exists.
    val carousel = model.pages["carousel:${library.key}"]?.items ?: page?.items.orEmpty().take(7)
    // A saved selection past the carousel's end, as after a shorter carousel arrives, falls back
    // to the first item; hero is null only for an empty carousel.
    val hero = carousel.getOrNull(heroSelected.intValue) ?: carousel.firstOrNull()
    // Seeded with the hero of the first composition for this library; later hero changes do not
    // update it here.
    val candidate = remember(library.key) { mutableStateOf<MediaEntry?>(hero) }
    val subtitlePreference = settings.librarySubtitlePreferences[library.key] ?: SubtitlePreference.INHERIT
    val green = source?.isUgreen == true && sort.value !in setOf("DateCreated", "SortName")
    val toolsTopInset = pageTopPadding
    val toolsTopInsetPx = 0

    // A fresh load starts only when no page is cached for this key, so returning to an already
    // loaded sort shows it again without a request.
    LaunchedEffect(pageKey) { if (model.pages[pageKey] == null) model.loadLibrary(library, sort.value, reset = true, ascending = ascending.value) }
    // The carousel is fetched at most once per library key while none is cached.
    LaunchedEffect(library.key) { if (model.pages["carousel:${library.key}"] == null) model.refreshLibraryCarousel(library) }
    // Runs each time folder mode is switched on, so turning it off and on again reloads the
    // folders; switching it off loads nothing.
    LaunchedEffect(folderMode.value) { if (folderMode.value) model.loadLibraryFolders(library) }
    // The next page is asked for once the grid comes within two rows of the loaded cards.
    val currentPage = rememberUpdatedState(page)
    LaunchedEffect(pageKey, gridState) {
        // The collector restarts only when the page key or grid state changes. It reads the newest
        // page through currentPage, so page updates do not restart it.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { last ->
            val shown = currentPage.value ?: return@collect
            val loaded = shown.items.size
            // More is requested when the server holds items not yet loaded, the last visible grid
            // index is at least the loaded count minus 8, and no load for this key is running.
            // With 40 of 100 loaded, reaching index 32 starts a load; once all 100 are in, nothing
            // more is asked.
            if (loaded < shown.total && last >= loaded - 8 && model.loading[pageKey] != true) {
                model.loadLibrary(library, sort.value, reset = false, ascending = ascending.value)
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize().testTag("library:page")) {
        // State goes down as holders rather than values, so changes made inside the content reach
        // the same values this function reads.
        LibraryScreenContent(
            model = model, library = library, gridState = gridState, hero = hero,
            episodeContainer = episodeContainer, episodeLayout = episodeLayout, mode = mode, page = page,
            gridFocus = gridFocus, toolsSettling = toolsSettling, folderMoving = folderMoving, heroEntry = heroEntry,
            scope = scope, toolsTopInsetPx = toolsTopInsetPx, motion = motion, sortEntry = sortEntry, carousel = carousel,
            heroSelected = heroSelected, candidate = candidate, onPlay = onPlay, toolsTopInset = toolsTopInset,
            toolsHeightPx = toolsHeightPx, toolsEntry = toolsEntry, folderMode = folderMode, toolsHasFocus = toolsHasFocus,
            folderEntries = folderEntries, folderRequesters = folderRequesters, moreFoldersEntry = moreFoldersEntry,
            toolsLeaving = toolsLeaving, sort = sort, ascending = ascending, subtitlePreference = subtitlePreference,
            green = green, moreFolders = foldersPage != null && folderEntries.size < foldersPage.total,
            toolsEntering = toolsEntering, chooser = chooser,
        )
    }
    // The dialogs are composed after the page, and closing either one sets chooser back to empty.
    when (chooser.value) {
        "sort" -> ChoiceDialog(
            title = "排序方式",
            choices = Presentation.sorts,
            selected = sort.value,
            onDismiss = { chooser.value = "" },
            description = "再次选择当前排序可切换升序和降序",
        ) { chosen ->
            if (chosen == sort.value) {
                // Picking the current sort again only flips direction, which changes pageKey and
                // so loads the other order if it is not cached.
                ascending.value = !ascending.value
            } else {
                sort.value = chosen
                // A new sort starts descending, except SortName, which starts ascending: switching
                // from DateCreated to SortName gives ascending = true.
                ascending.value = chosen == "SortName"
            }
            chooser.value = ""
        }
        "subtitle" -> ChoiceDialog(
            title = "字幕偏好",
            choices = SubtitlePreference.choices,
            selected = subtitlePreference,
            onDismiss = { chooser.value = "" },
        ) { chosen ->
            model.saveSettings(settings.copy(librarySubtitlePreferences = settings.librarySubtitlePreferences + (library.key to chosen)))
            chooser.value = ""
        }
    }
}

/** Down on the banner enters the tools row. */
internal fun toolsKeyHandler(
    scope: CoroutineScope,
    toolsEntering: MutableState<Boolean>,
    toolsSettling: MutableState<Boolean>,
    toolsTopInsetPx: Int,
    motion: MotionTokens,
    gridState: LazyGridState,
    sortEntry: FocusRequester,
): (KeyEvent) -> Boolean = LibraryToolsEntry(scope, toolsEntering, toolsSettling, toolsTopInsetPx, motion, gridState, sortEntry)

/** Key handling of the tools row: down into the folders, up back to the banner. */
internal fun libraryToolsKeyHandler(
    folderMode: MutableState<Boolean>,
    folderEntries: List<MediaEntry>,
    scope: CoroutineScope,
    toolsTopInsetPx: Int,
    motion: MotionTokens,
    gridState: LazyGridState,
    sortEntry: FocusRequester,
    folderRequesters: List<FocusRequester>,
    moreFoldersEntry: FocusRequester,
    hero: MediaEntry?,
    toolsLeaving: MutableState<Boolean>,
    toolsSettling: MutableState<Boolean>,
    heroEntry: FocusRequester,
    folderMoving: MutableState<Boolean>,
    toolsEntering: MutableState<Boolean>,
): (KeyEvent) -> Boolean = LibraryKeyHandler(
    folderEntries, hero, folderMode, scope, folderMoving, toolsTopInsetPx, motion, gridState, sortEntry,
    folderRequesters, moreFoldersEntry, toolsEntering, toolsLeaving, toolsSettling, heroEntry,
)

/** Scrolls the tools row into place under the navigation and focuses its sort action. */
internal fun libraryEnterTools(
    scope: CoroutineScope,
    toolsEntering: MutableState<Boolean>,
    toolsSettling: MutableState<Boolean>,
    topInsetPx: Int,
    motion: MotionTokens,
    gridState: LazyGridState,
    sortEntry: FocusRequester,
) {
    // A call while an entry is running returns at once, so repeated presses never start
    // overlapping scrolls.
    if (toolsEntering.value) return
    toolsEntering.value = true
    toolsSettling.value = true
    // Both flags stay set for the whole move. The finally block clears them even if the scope is
    // cancelled mid-scroll, so neither can stay stuck at true.
    scope.launch {
        try {
            EnterToolsEffect(topInsetPx, motion, gridState, sortEntry).start(this)
        } finally {
            toolsEntering.value = false
            toolsSettling.value = false
        }
    }
}

/** Scrolls back to the banner and focuses it. */
internal fun leaveToolsForBanner(
    scope: CoroutineScope,
    toolsEntering: MutableState<Boolean>,
    toolsLeaving: MutableState<Boolean>,
    toolsSettling: MutableState<Boolean>,
    motion: MotionTokens,
    gridState: LazyGridState,
    heroEntry: FocusRequester,
) {
    // Leaving is refused while another leave runs and also while an entry runs, so the two scrolls
    // never run together.
    if (toolsLeaving.value || toolsEntering.value) return
    toolsLeaving.value = true
    toolsSettling.value = true
    scope.launch {
        try {
            LeaveToolsForBannerEffect(motion, gridState, heroEntry).start(this)
        } finally {
            toolsLeaving.value = false
            toolsSettling.value = false
        }
    }
}

/**
 * Moves focus to folder [target] of the folder grid: before the first folder is the tools row,
 * after the last one the "more folders" action.
 */
internal fun moveFolder(
    scope: CoroutineScope,
    folderMoving: MutableState<Boolean>,
    toolsTopInsetPx: Int,
    motion: MotionTokens,
    gridState: LazyGridState,
    sortEntry: FocusRequester,
    folderRequesters: List<FocusRequester>,
    moreFoldersEntry: FocusRequester,
    target: Int,
) {
    // Only one folder move runs at a time; presses during a move are dropped, not queued.
    if (folderMoving.value) return
    folderMoving.value = true
    scope.launch {
        try {
            // A target before the first folder goes to the tools row; the early return still
            // passes through finally, which clears folderMoving.
            if (target < 0) {
                EnterToolsEffect(toolsTopInsetPx, motion, gridState, sortEntry).start(this)
                return@launch
            }
            // A target past the last folder has no requester and lands on the more-folders action.
            // With 5 folders, target 5 gives moreFoldersEntry and reveals grid index 2 + 5 = 7,
            // the item right after the folders.
            val requester = folderRequesters.getOrNull(target) ?: moreFoldersEntry
            gridState.revealItem(FolderGridIndex + target, motion)
            // The revealed item may not be composed yet, so focus is tried once per frame for up
            // to 24 frames, and the loop stops at the first success. A throw counts as a failed
            // try, and if every try fails, focus stays where it was.
            repeat(24) {
                withFrameNanos { }
                if (runCatching { requester.requestFocus() }.getOrDefault(false)) return@launch
            }
        } finally {
            folderMoving.value = false
        }
    }
}

/** The folders of a library in folder mode, then "more folders" while the server has more. */
internal fun LazyGridScope.libraryFolderItems(
    model: AppModel,
    library: MediaEntry,
    loaded: Boolean,
    folderEntries: List<MediaEntry>,
    folderRequesters: List<FocusRequester>,
    moreFolders: Boolean,
    moreFoldersEntry: FocusRequester,
    scope: CoroutineScope,
    folderMoving: MutableState<Boolean>,
    toolsTopInsetPx: Int,
    motion: MotionTokens,
    gridState: LazyGridState,
    sortEntry: FocusRequester,
) {
    fun move(target: Int) = moveFolder(scope, folderMoving, toolsTopInsetPx, motion, gridState, sortEntry, folderRequesters, moreFoldersEntry, target)
    // Folder i steps left to i - 1, so the first folder leads back to the tools row, and right to
    // i + 1. Right is dropped on the last folder unless more folders exist, in which case it
    // reaches the more-folders action.
    itemsIndexed(folderEntries, key = { _, folder -> "folder:${folder.key}" }) { index, folder ->
        LibraryLatestRow(
            folder, true, folderRequesters[index], { move(index - 1) },
            if (index >= folderEntries.lastIndex && !moreFolders) null else ({ move(index + 1) }),
            focusShadowGutter,
        )
    }
    // Up from this action goes back to the last folder, and with no folders the key is left
    // unconsumed. Pressing the action calls loadLibraryFolders with true.
    if (moreFolders) item(key = "folders:more", span = { GridItemSpan(maxLineSpan) }) {
        Action(
            "更多文件夹",
            modifier = Modifier.focusRequester(moreFoldersEntry).onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionUp || folderEntries.isEmpty()) return@onPreviewKeyEvent false
                move(folderEntries.lastIndex)
                true
            },
        ) { model.loadLibraryFolders(library, true) }
    }
    // The no-folders text needs loaded to be true as well, so an empty list alone does not show
    // it.
    if (loaded && folderEntries.isEmpty()) item(key = "folders:none", span = { GridItemSpan(maxLineSpan) }) {
        SunnyText("此目录没有可浏览的子文件夹", color = SunnyColors.secondary)
    }
    // An error stored under this library's folders key adds an error item after everything else.
    model.errors["folders:${library.key}"]?.let { error ->
        item(key = "folders:error", span = { GridItemSpan(maxLineSpan) }) { with(LibraryErrorItem(error, model, library)) { Content() } }
    }
}

/** A folder of the folder grid; left and right step to the folders before and after it. */
@Composable
internal fun LibraryLatestRow(
    item: MediaEntry,
    folder: Boolean,
    focusRequester: FocusRequester,
    onMoveLeft: () -> Unit,
    onMoveRight: (() -> Unit)?,
    gutter: Dp,
) {
    val model = LocalAppModel.current
    Box(Modifier.padding(vertical = gutter / 2)) {
        FocusTile(
            id = "folder:${item.key}",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down events are handled. Left always consumes the press, while
                    // right consumes it only when a handler exists, so on a final folder right
                    // falls through to the default focus search.
                    when (event.key) {
                        Key.DirectionLeft -> { onMoveLeft(); true }
                        Key.DirectionRight -> onMoveRight?.let { it(); true } ?: false
                        else -> false
                    }
                },
            onLongClick = { model.showItemActions(item) },
            onClick = { if (folder) model.navigate(Route.Library(item)) else model.navigate(Route.Detail(item)) },
            sharedMedia = item,
        ) { _ ->
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                LineIcon("library", SunnyColors.accent)
                SunnyText(item.title, Modifier.weight(1f), SunnyColors.text, 15.sp, maxLines = 1, marquee = false)
                LineIcon("arrow", SunnyColors.secondary)
            }
        }
    }
}

/** The library page's banner: the carousel of the library's items beside the selected one's copy. */
@Composable
internal fun LibraryHero(
    library: MediaEntry,
    hero: MediaEntry,
    carousel: List<MediaEntry>,
    heroSelected: Int,
    onHeroSelect: (Int) -> Unit,
    onPlay: (MediaEntry, Boolean) -> Unit,
    onEnterTools: () -> Unit,
    backdropHeight: Dp,
) {
    val model = LocalAppModel.current
    val compact = LocalCompact.current
    val formats = featuredMediaFormats(hero.takeIf { it != library })
    @Composable
    fun Copy(modifier: Modifier) {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SunnyText(library.title, color = SunnyColors.secondary, fontSize = 13.sp, maxLines = 1, localize = false)
            MediaTitle(item = hero, fontSize = if (compact) 29.sp else 40.sp)
            if (hero.subtitle.isNotBlank()) SunnyText(hero.subtitle, color = SunnyColors.secondary, fontSize = 12.sp, marquee = false)
            MediaFormatStrip(badges = formats, id = "library:formats")
            SunnyText(heroOverview(hero, model.sources), color = SunnyColors.text, fontSize = 14.sp, lineHeight = 22.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            if (hero != library) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Play needs a playable item or a series or season. Its label changes to the
                // resume wording once a playback position above zero is stored.
                if (hero.isPlayable || hero.type in setOf("Series", "Season")) {
                    Action(if (hero.positionMs > 0) "继续播放" else "播放", "library-hero-play", highlighted = true) { onPlay(hero, false) }
                }
                Action("详情", "library-hero-detail", icon = "info") { model.navigate(Route.Detail(hero)) }
            }
        }
    }
    Box(Modifier.fillMaxWidth().height(backdropHeight).testTag("library:hero"), contentAlignment = Alignment.BottomStart) {
        // Compact screens stack the copy above the carousel, while wider ones place them side by
        // side at 40 and 60 percent of the width. Leaving the carousel downward calls onEnterTools
        // in both.
        if (compact) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = pageSidePadding).padding(top = pageTopPadding, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Bottom),
            ) {
                Copy(Modifier)
                RotatingHeroCards(carousel, heroSelected, onHeroSelect, carouselId = "library-carousel:${library.key}", onExitDown = onEnterTools)
            }
        } else {
            Row(
                Modifier.fillMaxSize().padding(horizontal = pageSidePadding).padding(top = pageTopPadding, bottom = 28.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Copy(Modifier.weight(0.4f))
                RotatingHeroCards(
                    carousel, heroSelected, onHeroSelect, Modifier.weight(0.6f),
                    carouselId = "library-carousel:${library.key}", onExitDown = onEnterTools,
                )
            }
        }
    }
}

/** Pulling the banner down while the grid is at its top refreshes the carousel (touch only). */
internal fun Modifier.pullDownOnBanner(enabled: Boolean, atTop: () -> Boolean, onRefresh: () -> Unit): Modifier =
    if (!enabled) this else pointerInput(atTop, onRefresh) {
        // pulled sums the signed drag amounts since the drag began, so dragging down and back up
        // cancels out. A refresh needs a net downward pull of more than 96dp, with atTop true when
        // the drag ends.
        var pulled = 0f
        detectVerticalDragGestures(
            onDragStart = { pulled = 0f },
            onDragEnd = { if (pulled > 96.dp.toPx() && atTop()) onRefresh() },
            onVerticalDrag = { _, amount -> pulled += amount },
        )
    }

/** A veil over the page with the loading word, while [visible]. */
@Composable
internal fun SunnyBrandLoading(visible: Boolean, modifier: Modifier = Modifier, testTag: String = "loading", dim: Boolean = false) {
    // Nothing is composed while hidden.
    if (!visible) return
    // dim lays a 35% black layer behind the label; otherwise the box holds only the centered text.
    Box(
        modifier.testTag(testTag).then(if (dim) Modifier.background(Color.Black.copy(alpha = 0.35f)) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        SunnyText("SunnyTV · 正在刷新…", color = SunnyColors.text, fontSize = 16.sp, localize = false)
    }
}

/** Sort action of the tools row; it opens the sort chooser. */
@Composable
internal fun LibraryToolsSortRow(sortEntry: FocusRequester, sort: MutableState<String>, ascending: MutableState<Boolean>, chooser: MutableState<String>) {
    // A sort missing from Presentation.sorts gets an empty label.
    val label = Presentation.sorts.firstOrNull { it.first == sort.value }?.second ?: ""
    // Random shows a shuffle icon in place of the direction arrows, which every other sort shows
    // for its current direction.
    Action(
        label, "library-sort", icon = null, modifier = Modifier.focusRequester(sortEntry), dense = true,
        trailing = { color ->
            if (sort.value == "Random") LineIcon("shuffle", color) else SortDirectionArrows(ascending.value, color)
        },
    ) { chooser.value = "sort" }
}

/** The library's subtitle preference; it opens the subtitle chooser. */
@Composable
internal fun LibraryToolsSubtitleRow(subtitlePreference: String, chooser: MutableState<String>) {
    // A preference missing from Presentation.subtitles falls back to the media-default wording.
    val label = "字幕偏好：${Presentation.subtitles.firstOrNull { it.first == subtitlePreference }?.second ?: "媒体默认"}"
    Action(label, icon = null, dense = true) { chooser.value = "subtitle" }
}

/** Episode containers choose their episode layout in the tools row. */
@Composable
internal fun LibraryToolsEpisodeRow(library: MediaEntry, episodeLayout: String) {
    // Drawn dense, with no requester for lower content.
    EpisodeLayoutButtons(library, episodeLayout, null, true)
}

/** Cycles the artwork the library's cards show: poster, then backdrop, then banner. */
@Composable
internal fun LibraryToolsModeRow(mode: String, model: AppModel, library: MediaEntry) {
    val label = "视图：${if (mode == "Thumb") "背景" else if (mode == "Banner") "横幅" else "海报"}"
    // Poster steps to Thumb and Thumb to Banner, and any other value returns to Poster.
    Action(label, "library-view", icon = null, dense = true) {
        val next = when (mode) {
            "Poster" -> "Thumb"
            "Thumb" -> "Banner"
            else -> "Poster"
        }
        // Written into the same per-library map as the episode layout, so it replaces any layout
        // stored for this key.
        model.saveSettings(model.settings.copy(libraryArtworkModes = model.settings.libraryArtworkModes + (library.key to next)))
    }
}

/** Switches the library between its cards and its folders. */
@Composable
internal fun LibraryToolsFolderRow(folderMode: MutableState<Boolean>) {
    // The label names the mode a press switches to, while selected marks folder mode as on.
    Action(
        if (folderMode.value) "按海报" else "按文件夹", "library-folder-mode", selected = folderMode.value, icon = null, dense = true,
    ) { folderMode.value = !folderMode.value }
}

/** Two half arrows; the one of the current direction is drawn full, the other faint. */
@Composable
internal fun SortDirectionArrows(ascending: Boolean, color: Color, modifier: Modifier = Modifier, focused: Boolean = false) {
    // Both halves fill the same 20dp box and overlap, so only their alpha shows which direction is
    // active. The test tag names that direction.
    Box(modifier.size(20.dp).testTag(if (ascending) "sort:ascending" else "sort:descending")) {
        LineIcon("sort-up-half", if (ascending) color else color.copy(alpha = 0.3f), Modifier.fillMaxSize(), focused)
        LineIcon("sort-down-half", if (ascending) color.copy(alpha = 0.3f) else color, Modifier.fillMaxSize(), focused)
    }
}

/**
 * The episode layouts as a row of choices, stored per container; the first takes
 * [lowerContentFocus] when given. [dense] draws them as tools-row actions.
 */
@Composable
internal fun EpisodeLayoutButtons(item: MediaEntry, episodeLayout: String, lowerContentFocus: FocusRequester? = null, dense: Boolean = false) {
    val model = LocalAppModel.current
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the first choice takes lowerContentFocus. Each choice saves its layout in
        // libraryArtworkModes, the map that also holds artwork modes, so picking one replaces a
        // stored artwork mode, and LibraryScreen then falls back to Poster.
        episodeLayouts.forEachIndexed { index, (layout, label, icon) ->
            Action(
                label,
                "episode-layout:$layout",
                selected = layout == episodeLayout,
                icon = icon,
                modifier = if (index == 0 && lowerContentFocus != null) Modifier.focusRequester(lowerContentFocus) else Modifier,
                dense = dense,
            ) {
                model.saveSettings(model.settings.copy(libraryArtworkModes = model.settings.libraryArtworkModes + (item.key to layout)))
            }
        }
    }
}

/** Episodes as one row of wide cards; reaching the last loaded one asks for more. */
@Composable
internal fun EpisodeHorizontal(entries: List<MediaEntry>, loadMore: () -> Unit) {
    val model = LocalAppModel.current
    StableLazyRow(
        modifier = Modifier.fillMaxWidth().testTag("episodes:row"),
        contentPadding = PaddingValues(focusShadowGutter, focusShadowTopGutter, focusShadowGutter, focusShadowBottomGutter),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The effect keyed on size runs when the last card is composed, and again whenever the
        // list grows while that card stays composed. With 20 episodes, composing card 19 calls
        // loadMore once; if 20 more arrive, the new last card does the same.
        itemsIndexed(entries, key = { _, entry -> entry.key }) { index, entry ->
            if (index == entries.lastIndex) LaunchedEffect(entries.size) { loadMore() }
            MediaCard(item = entry, wide = true, onClick = { model.navigate(Route.Detail(entry)) })
        }
    }
}
