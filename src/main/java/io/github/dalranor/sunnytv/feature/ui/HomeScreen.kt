/*
 * Builds the home page from the feeds of the active Emby sources: a full-screen hero item at the
 * top of a LazyColumn, then libraries, resume, next-up and one latest-items row per library of the
 * listed collection types. Moving between the hero and the content below is done by scrolling the
 * list by the measured hero height (moveHomePage, homeHeroDown, settleHomePage), with a flag that
 * stops a second downward move from starting while one runs. A HomeFocusNavigator is shared with
 * the rows through a composition local and has its move cancelled when the page leaves. The
 * carousel below keeps a saved selection, advances itself on a timer while unfocused and steps
 * with Left and Right, using a signed `runs` count to choose the slide direction of its animation.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.BannerArtworkPolicy
import io.github.dalranor.sunnytv.core.model.HomeFocusPlan
import io.github.dalranor.sunnytv.core.model.HomeFocusSection
import io.github.dalranor.sunnytv.core.model.HomePresentationPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Cards shown in one home row of a library's latest items. */
private const val HomeRowSize = 12

/**
 * The home page: the hero (carousel, copy and quick resume tiles) filling the first screen, the
 * libraries under it, then the rows: resume, next up and the latest items of each library.
 */
@Composable
fun HomeScreen(onPlay: (MediaEntry, Boolean) -> Unit) {
    val model = LocalAppModel.current
    val settings = model.settings
    val bridge = LocalNavigationBridge.current
    val pageActive = LocalPageActive.current
    val tokens = LocalMotion.current
    val axis = LocalTvFocusMotion.current
    val sources = model.activeEmbySources()
    val sourceIds = sources.map { it.id }.toSet()
    val feeds = sources.mapNotNull { model.feeds[it.id] }
    val libraries = feeds.flatMap { it.libraries }
    // Both rows are empty when their setting is off; otherwise the entries of every feed are
    // merged and passed through the presentation policy together with the active source ids.
    val resume = if (settings.showResume) HomePresentationPolicy.resumeEntries(feeds.flatMap { it.resume }, sourceIds) else emptyList()
    val nextUp = if (settings.showNextUp) HomePresentationPolicy.entries(feeds.flatMap { it.nextUp }, sourceIds) else emptyList()
    val candidates = HomePresentationPolicy.entries(model.heroCandidates, sourceIds)
    val selectedState = rememberSaveable { mutableIntStateOf(0) }
    // Clamps the saved index to the current candidates, e.g. 5 with three candidates becomes 2;
    // with no candidates the range is 0..0, so selected is 0 and getOrNull yields a null hero.
    val selected = selectedState.intValue.coerceIn(0, candidates.lastIndex.coerceAtLeast(0))
    val hero = candidates.getOrNull(selected)
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val librariesFocus = remember { FocusRequester() }
    // Set while a downward move from the hero runs; exitDown checks it so repeated Down presses do
    // not start overlapping scrolls.
    val heroTransitioning = remember { mutableStateOf(false) }
    val navigator = remember { HomeFocusNavigator() }
    // Clears the navigator's moving flag when the page leaves, so rows waiting on it are not left
    // holding their animations.
    DisposableEffect(navigator) { onDispose { navigator.cancelMove() } }
    // Coming down from the navigation lands on the carousel, with the hero brought back first.
    DisposableEffect(bridge, pageActive) {
        val entry = "home-carousel:banner"
        // Only the active page claims the entry; releasing the claim on dispose is handed to
        // PageEntryDisposable with the same page state, bridge and entry id.
        if (pageActive && bridge != null) bridge.contentEntryId = entry
        onDispose { PageEntryDisposable(pageActive, bridge, entry).dispose() }
    }
    BoxWithConstraints(Modifier.fillMaxSize().testTag("home:page")) {
        // The hero item fills the parent's height, so the box height in pixels is also the scroll
        // distance that takes the hero fully out of view.
        val heroExtentPx = with(LocalDensity.current) { maxHeight.toPx() }
        val exitDown: () -> Unit = {
            if (!heroTransitioning.value) {
                scope.launch { homeHeroDown(axis, listState, heroExtentPx, tokens, librariesFocus, heroTransitioning) }
            }
        }
        DisposableEffect(bridge, listState, heroExtentPx) {
            // Keyed on the hero height as well, so the lambda the bridge holds always scrolls by
            // the current extent; it is removed when the effect is disposed.
            bridge?.revealTop = { listState.moveHomePage(0, heroExtentPx, tokens) }
            onDispose { bridge?.revealTop = null }
        }
        (hero ?: libraries.firstOrNull())?.let { CinemaBackdrop(it, seas = sources.any { source -> source.kind == SourceKind.EMBY && !source.isUgreen }) }
        // Every composable inside the list sees this page's navigator through
        // LocalHomeFocusNavigator.
        CompositionLocalProvider(LocalHomeFocusNavigator provides navigator) {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize().testTag("home:scroll")) {
                item(key = "hero") {
                    Box(Modifier.fillParentMaxHeight().fillMaxWidth()) {
                        HomeHeroContent(
                            hero = hero,
                            candidates = candidates,
                            selected = selected,
                            onSelect = { selectedState.intValue = it },
                            resume = resume,
                            onExitDown = exitDown,
                            onPlay = onPlay,
                        )
                    }
                }
                if (libraries.isNotEmpty()) item(key = "libraries") {
                    // The start padding is the page padding minus the focus gutter, because the
                    // row's content padding adds the gutter back; cards then line up with the page
                    // edge while focus shadows keep room.
                    Column(
                        Modifier
                            .padding(start = (pageSidePadding - focusShadowGutter).coerceAtLeast(0.dp))
                            .onPreviewKeyEvent { event ->
                                // Up from the libraries brings the whole hero back and focuses it.
                                if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionUp) return@onPreviewKeyEvent false
                                // Every Up key-down reaching this column is consumed, including
                                // one from a library card, and brings the page back to the hero
                                // instead of moving focus normally.
                                scope.launch { settleHomePage(listState, heroExtentPx, tokens, bridge) }
                                true
                            },
                    ) {
                        // The title is pushed in by the gutter so it lines up with the first card
                        // rather than with the padded column edge.
                        Box(Modifier.padding(start = focusShadowGutter)) { SectionTitle("媒体库") }
                        StableLazyRow(
                            modifier = Modifier.fillMaxWidth().testTag("home:libraries"),
                            contentPadding = PaddingValues(focusShadowGutter, focusShadowTopGutter, focusShadowGutter, focusShadowBottomGutter),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // Items are keyed by library key, so cards keep their state when
                            // libraries are added or reordered.
                            items(libraries.size, key = { libraries[it].key }) { index ->
                                LibraryFeedItem(index, libraries, librariesFocus, model)
                            }
                        }
                    }
                }
                if (resume.isNotEmpty()) item(key = "resume") {
                    Box(Modifier.padding(start = (pageSidePadding - focusShadowGutter).coerceAtLeast(0.dp))) {
                        HomeResumeRow(resume, onPlay)
                    }
                }
                if (nextUp.isNotEmpty()) item(key = "next-up") {
                    MediaShelf(
                        title = "接下来观看",
                        list = nextUp,
                        enabled = true,
                        onClick = { model.navigate(Route.Detail(it)) },
                        horizontalPadding = pageSidePadding,
                    )
                }
                // Only libraries whose collection type is in this set, the empty type included,
                // get a latest-items row.
                val rows = libraries.filter { it.collectionType in setOf("", "movies", "tvshows", "homevideos", "mixed") }
                // The "latest:" prefix keeps these keys apart from the fixed item keys above in
                // the same list.
                items(rows.size, key = { "latest:${rows[it].key}" }) { index ->
                    HomeFeedItem(rows, index)
                }
            }
        }
    }
}

/** Cards of a home row register with the home navigator under the row's section. */
@Composable
internal fun HomeFocusRegion(section: HomeFocusSection, content: @Composable () -> Unit) {
    // Anything composed in content reads this section from LocalHomeFocusSection.
    CompositionLocalProvider(LocalHomeFocusSection provides section, content = content)
}

/** One library's latest items: its first page by date added, as an accordion row. */
@Composable
internal fun LazyItemScope.HomeFeedEntry(row: MediaEntry) {
    val model = LocalAppModel.current
    // The key is for this library sorted by date added, descending; its first page is loaded only
    // when no page is stored under it yet.
    val key = model.libraryKey(row, "DateCreated", false)
    LaunchedEffect(key) {
        if (model.pages[key] == null) model.loadLibrary(row, "DateCreated", reset = true, ascending = false)
    }
    // At most HomeRowSize entries are shown; with none loaded yet the row draws nothing, not even
    // its title.
    val entries = model.pages[key]?.items.orEmpty().take(HomeRowSize)
    if (entries.isEmpty()) return
    // The selected card is saved per library key, so each row keeps its own position.
    val selected = rememberSaveable(row.key) { mutableIntStateOf(0) }
    Column(Modifier.padding(start = (pageSidePadding - focusShadowGutter).coerceAtLeast(0.dp)).testTag("home:row:${row.key}")) {
        Box(Modifier.padding(start = focusShadowGutter)) { SectionTitle("${row.title} · 最新入库") }
        TvAccordionCards(
            entries = entries,
            selected = selected.intValue,
            onSelect = { selected.intValue = it },
            id = HomeFocusPlan.latest(row.key).key,
            onMore = { model.navigate(Route.Library(row)) },
        )
    }
}

/** A resume card of the home resume row. */
@Composable
internal fun LazyItemScope.ResumeCard(entry: MediaEntry, width: androidx.compose.ui.unit.Dp, model: AppModel, onPlay: (MediaEntry, Boolean) -> Unit) {
    // Builds the resume row's item content for a one-entry list and runs it here at index 0, so a
    // lone card looks like one in the row.
    HomeResumeItemContent(listOf(entry), width, model, onPlay).invoke(this, 0)
}

/**
 * Scrolls the home list so the page starts at [heroIndex]: 0 shows the hero whole, any later index
 * scrolls the hero, [heroExtentPx] tall, out of view.
 */
internal suspend fun LazyListState.moveHomePage(heroIndex: Int, heroExtentPx: Float, motion: MotionTokens) {
    // While the hero is still the first visible item, the list scrolls by pixels to offset 0 or to
    // the full hero height, e.g. offset 300 with a 1080 px hero and heroIndex 1 gives a delta of
    // 780; otherwise it jumps to the item, animated only when motion is enabled.
    if (firstVisibleItemIndex == 0) {
        val delta = (if (heroIndex == 0) 0f else heroExtentPx) - firstVisibleItemScrollOffset
        if (motion.enabled) animateScrollBy(delta, motion.spring()) else scrollBy(delta)
    } else if (motion.enabled) {
        animateScrollToItem(heroIndex)
    } else {
        scrollToItem(heroIndex)
    }
}

/** The banner artwork of a carousel entry: library carousels follow the library banner rules. */
internal fun rotatingHeroCardsArtwork(id: String, portrait: Boolean, model: AppModel, media: MediaEntry): List<Artwork> =
    if (id.startsWith("library-carousel")) {
        // Library carousels use the library banner rules, with the Emby flag true only for a known
        // Emby source that is not isUgreen; a missing source counts as false.
        val source = model.sources.firstOrNull { it.id == media.sourceId }
        BannerArtworkPolicy.library(media, portrait, source != null && source.kind == SourceKind.EMBY && !source.isUgreen)
    } else {
        BannerArtworkPolicy.home(media, portrait)
    }

/** A strip tile chooses its entry; the carousel slides in from the right by the tiles it skips. */
internal class HeroStripTapAction(
    private val items: List<MediaEntry>,
    private val selected: MediaEntry,
    private val direction: MutableIntState,
    private val leftTravel: MutableIntState,
    private val choose: State<(MediaEntry) -> Unit>,
) : () -> Unit {
    /**
     * Sets the slide to come from the right, travelling one step past the chosen tile's position,
     * e.g. the third tile gives 3; a tile missing from items gives 0. Choosing goes through the
     * State, so the latest handler runs.
     */
    override fun invoke() {
        direction.intValue = 1
        leftTravel.intValue = items.indexOfFirst { it.key == selected.key } + 1
        choose.value(selected)
    }
}

/** Strip tiles are for touch: the remote moves through the carousel with left and right. */
internal object HeroStripFocusProperties : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        // Strip tiles can never take focus, so D-pad navigation skips them.
        properties.canFocus = false
    }
}

/**
 * The rotating carousel: the selected entry as a large banner, the entries that follow it as a
 * strip below. Left and right step through the entries (left on the first one hands focus to
 * [onFocusActive] when given), down leaves through [onExitDown], and the banner opens the entry.
 * While the banner is not focused the carousel moves on by itself every hero interval.
 */
@Composable
internal fun BoxWithConstraintsScope.carouselDualBanner(
    items: List<MediaEntry>,
    tokens: MotionTokens,
    carouselId: String,
    contentKey: MutableIntState,
    onSelect: (Int) -> Unit,
    bannerWide: Boolean,
    model: AppModel,
    parentFocus: FocusRequester?,
    onFocusActive: (() -> Unit)?,
    side: (Int) -> Unit,
    onExitDown: (() -> Unit)?,
    entry: MediaEntry,
    runs: MutableIntState,
    index: Int,
    artwork: (MediaEntry) -> List<Artwork>,
) {
    val portrait = !bannerWide
    var focused by remember { mutableStateOf(false) }
    val leftTravel = remember { mutableIntStateOf(0) }
    // Wrapped in rememberUpdatedState so strip tap actions holding this State always see the
    // current items and onSelect; an entry no longer in items is ignored.
    val choose = rememberUpdatedState<(MediaEntry) -> Unit> { chosen ->
        items.indexOfFirst { it.key == chosen.key }.takeIf { it >= 0 }?.let(onSelect)
    }
    // Each automatic step counts up contentKey; a changed list starts the count again.
    LaunchedEffect(contentKey.intValue, index, focused, items.size) {
        // No timer runs while the banner is focused or there is nothing to rotate to; any change
        // of the keys cancels the wait and starts a fresh one.
        if (focused || items.size < 2) return@LaunchedEffect
        // The interval never drops below 3 seconds, e.g. a setting of 1 waits 3000 ms.
        delay(model.settings.heroIntervalSeconds.coerceAtLeast(3) * 1_000L)
        // A positive run count makes the automatic step slide in from the right like a Right
        // press.
        runs.intValue = 1
        contentKey.intValue += 1
        side(1)
    }
    // Strip tile width and side sizes differ for wide and portrait banners.
    val stripWidth = if (bannerWide) 112.dp else 72.dp
    val stripSide = if (bannerWide) 63.dp else 108.dp
    // The strip lists every other entry in order after the selected one, wrapping round, e.g. four
    // items with index 2 give entries 3, 0, 1.
    val strip = (1 until items.size).map { items[(index + it) % items.size] }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FocusTile(
            id = "$carouselId:banner",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(if (bannerWide) 16f / 9f else 3f / 4f)
                .then(if (parentFocus != null) Modifier.focusRequester(parentFocus) else Modifier)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Each handled direction sets the sign of runs before calling side, because
                    // the transition multiplies its slide offsets by runs.
                    when (event.key) {
                        Key.DirectionLeft -> {
                            // Left on the first entry hands focus away instead of wrapping, but
                            // only when a handler is given.
                            if (index == 0 && onFocusActive != null) {
                                onFocusActive()
                            } else {
                                runs.intValue = -1
                                side(-1)
                            }
                            true
                        }
                        Key.DirectionRight -> {
                            runs.intValue = 1
                            side(1)
                            true
                        }
                        // Down is consumed only when an exit handler is given; otherwise it falls
                        // through to normal focus search.
                        Key.DirectionDown -> onExitDown?.let { it(); true } ?: false
                        else -> false
                    }
                },
            shape = sunnyShape(20.dp),
            onFocused = { focused = true },
            onFocusLost = { focused = false },
            onLongClick = { model.showItemActions(entry) },
            onClick = { model.navigate(Route.Detail(entry)) },
            sharedMedia = entry,
        ) { hasFocus ->
            AnimatedContent(
                targetState = entry,
                transitionSpec = {
                    (fadeIn(tokens.fade(320)) + slideInHorizontally(tokens.fade(320)) { it / 6 * runs.intValue }) togetherWith
                        (fadeOut(tokens.fade(320)) + slideOutHorizontally(tokens.fade(320)) { -it / 6 * runs.intValue }) using
                        SizeTransform(clip = false)
                },
                contentKey = { it.key },
                label = "hero-carousel",
            ) { media ->
                Box(Modifier.fillMaxSize()) {
                    // An entry without banner artwork leaves the banner empty.
                    if (artwork(media).isNotEmpty()) FocusTileContent(media, portrait, carouselId, model).invoke(this, hasFocus)
                }
            }
        }
        if (strip.isNotEmpty()) {
            StableLazyRow(
                modifier = Modifier.fillMaxWidth().testTag("$carouselId:strip"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                userScrollEnabled = false,
            ) {
                // The item content is built once per row composition and shared by every strip
                // item.
                val content = StripItemContent(strip, stripWidth, tokens, carouselId, stripSide, leftTravel, choose, strip, runs, portrait, model)
                items(strip.size, key = { strip[it].key }) { content(this, it) }
            }
        }
        Box(Modifier.height(0.dp))
    }
}
