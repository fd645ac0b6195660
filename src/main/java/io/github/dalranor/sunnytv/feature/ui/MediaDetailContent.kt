/*
 * Shows the detail page of one media entry. MediaDetailContent loads the entry and works out its
 * versions, its seasons and episodes, its cast, its similar titles and the action that focus
 * enters on. It then hands these to a body built inside BoxWithConstraints, and at the end it
 * shows the chooser dialog that the panel state names. MediaDetailList adds the header, the action
 * row and the info row, then the sections in the same order the section list counts them, which is
 * what keeps LowerIndex and similarIndex pointing at real list positions. moveContent scrolls and
 * then focuses, and the contentMoving flag lets only one such move run at a time.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.AudioPreference
import io.github.dalranor.sunnytv.core.model.BannerScrollTracker
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaFormatBadge
import io.github.dalranor.sunnytv.core.model.MediaPerson
import io.github.dalranor.sunnytv.core.model.MediaVersion
import io.github.dalranor.sunnytv.core.model.SubtitlePreference
import io.github.dalranor.sunnytv.core.model.largestMediaVersion
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.MediaAction
import io.github.dalranor.sunnytv.feature.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The entry whose detail page is composed; cast cards take their image source from it. */
internal val LocalDetailEntry = staticCompositionLocalOf<MediaEntry?> { null }

/** The list index of the first section under the header, the action row and the basic info. */
private const val LowerIndex = 3

/**
 * The detail page of one entry: it loads the entry, works out which sections it has (versions,
 * seasons, episodes, cast, similar titles) and the action the page enters on, and shows the
 * chooser the action row has opened.
 */
@Composable
fun MediaDetailContent(initial: MediaEntry, onPlay: (MediaEntry, Boolean) -> Unit) {
    val model = LocalAppModel.current
    val settings = model.settings
    // Once the loaded detail is in model.details it replaces the entry the page was opened with;
    // until then the page renders from that entry.
    val item = model.details[initial.key] ?: initial
    val scope = rememberCoroutineScope()
    val motion = LocalMotion.current
    // Falls back to a bridge owned by this page when none is provided, so the effect below always
    // has one to write into.
    val bridge = LocalNavigationBridge.current ?: remember { NavigationBridge() }
    val list = rememberLazyListState()
    // Keyed on the entry, so a new entry gets a fresh tracker.
    val bannerPosition = remember(initial.key) { BannerScrollTracker() }
    val contentMoving = remember { mutableStateOf(false) }
    // Holds the name of the open chooser; the empty string means none is open, and the when at the
    // bottom matches on it.
    val panel = remember { mutableStateOf("") }
    // The selected season index is saved across recreation and starts again at 0 when the entry
    // key changes.
    val childSelected = rememberSaveable(initial.key) { mutableIntStateOf(0) }
    val lowerContentFocus = remember { FocusRequester() }
    val entryActionFocus = remember { FocusRequester() }
    val similarEntryFocus = remember { FocusRequester() }
    val peopleEntryFocus = remember { FocusRequester() }
    // Runs again only when the page switches to an entry with another key.
    LaunchedEffect(initial.key) { model.loadDetail(initial) }

    val versions = item.versions
    // Tries the version confirmed for this entry first, then largestMediaVersion, then the first
    // version.
    val version = versions.firstOrNull { it.id == model.selectedVersion[item.key] } ?: largestMediaVersion(versions) ?: versions.firstOrNull()
    val children = model.children[item.key].orEmpty()
    // Both a series and a season count as episodic, so both get the episodes section and the play
    // action.
    val episodic = item.type in setOf("Series", "Season")
    // Any stored value other than the three episode layouts falls back to "horizontal".
    val episodeLayout = settings.libraryArtworkModes[item.key]?.takeIf { it in setOf("horizontal", "vertical", "numbers") } ?: "horizontal"
    val people = item.people
    val similar = model.similar[item.key].orEmpty()
    // INHERIT when no preference has been saved for this entry.
    val subtitlePreference = settings.mediaSubtitlePreferences[item.key] ?: SubtitlePreference.INHERIT
    val headerFormats = featuredMediaFormats(item)
    // The order here must match the order MediaDetailList adds the sections, because a section's
    // position in this list plus LowerIndex gives its list index.
    val sections = buildList {
        if (versions.isNotEmpty() && item.isPlayable) add("versions")
        if (item.type == "Series" && children.isNotEmpty()) add("seasons")
        if (episodic) add("episodes")
        if (people.isNotEmpty()) add("people")
        if (similar.isNotEmpty()) add("similar")
    }
    // The first section is where Down from the action row goes; it is empty when the page has no
    // sections.
    val lowerTarget = sections.firstOrNull().orEmpty()
    // For example, [versions, episodes, people, similar] gives 3 + 3 = 6. Without similar, indexOf
    // returns -1 and the size is used instead, so [people] gives 3 + 1 = 4, one past the last
    // section.
    val similarIndex = LowerIndex + sections.indexOf("similar").let { if (it < 0) sections.size else it }
    // Back is the last choice, and the action row always adds a back action, so every choice here
    // has a target.
    val entryActionId = when {
        item.isPlayable || episodic -> "detail-play"
        model.canFavorite(item) -> "detail-favorite"
        else -> "detail-back"
    }
    val upToActions = Modifier.onPreviewKeyEvent(MediaDetailContentUpToActionsKey(entryActionFocus, scope, contentMoving, list, motion))
    // Keyed on entryActionId, so a change of entry action publishes the new id and disposes the
    // old one.
    DisposableEffect(bridge, entryActionId) {
        // Pins the id this run published, so the dispose step cleans up that same id.
        val entry = entryActionId
        bridge.contentEntryId = entry
        // scrollToItem jumps to the header without animating.
        bridge.revealTop = { list.scrollToItem(0) }
        onDispose { MediaDetailEntryDisposable(bridge, entry).dispose() }
    }
    // Cast cards below read this entry's sourceId through LocalDetailEntry.
    CompositionLocalProvider(LocalDetailEntry provides item) {
        BoxWithConstraints(Modifier.fillMaxSize().testTag("detail:page")) {
            // Number tiles are 68 dp wide with 10 dp gaps, and the extra 10 dp covers the missing
            // trailing gap. For example, 800 dp of usable width gives 810 / 78 = 10 columns. The
            // result is never below 1.
            val numberColumns = ((maxWidth - pageSidePadding * 2 + 10.dp) / (68.dp + 10.dp)).toInt().coerceAtLeast(1)
            // The builder returns a composable with a receiver; invoke(this) runs it in this
            // BoxWithConstraints scope.
            MediaDetailContentBoxWithConstraints(
                list, bannerPosition, item, initial, contentMoving, headerFormats, bridge, lowerTarget, scope, motion,
                lowerContentFocus, entryActionFocus, onPlay, panel, model, episodic, subtitlePreference, entryActionId,
                versions, upToActions, version, children, episodeLayout, numberColumns, childSelected, people,
                similarIndex, similar, similarEntryFocus, peopleEntryFocus, focusShadowGutter.value,
            ).invoke(this)
        }
    }
    // Clearing the panel dismisses whichever dialog is open.
    val close = { panel.value = "" }
    // Any other value, the empty string included, shows no dialog.
    when (panel.value) {
        "played" -> SurfaceDialog(onDismiss = close, panelTag = "detail:played") { MediaDetailPlayedDialogContent(item, panel, model).invoke(this) }
        "version" -> ChoiceDialog("播放版本", versions.map { it.id to it.name.ifBlank { "媒体版本" } }, version?.id.orEmpty(), close) { id ->
            versions.firstOrNull { it.id == id }?.let { model.confirmMediaVersion(item, it) }
            // An id with no matching version still closes the dialog, leaving the choice
            // unchanged.
            close()
        }
        "audio-preference" -> ChoiceDialog("默认音频", AudioPreference.choices, AudioPreference.forMedia(settings.mediaAudioPreferences, item, item.key), close) { chosen ->
            model.saveSettings(settings.copy(mediaAudioPreferences = settings.mediaAudioPreferences + (item.key to chosen)))
            // Map plus adds this entry's choice or replaces the one already stored, and the
            // settings are saved as a copy.
            close()
        }
        "subtitle-preference" -> ChoiceDialog("默认字幕", SubtitlePreference.choices, subtitlePreference, close) { chosen ->
            model.saveSettings(settings.copy(mediaSubtitlePreferences = settings.mediaSubtitlePreferences + (item.key to chosen)))
            // Same pattern as audio, stored under the entry key in the subtitle preferences.
            close()
        }
    }
}

/**
 * The detail list over the backdrop: header, action row and basic info, then the sections in the
 * order [MediaDetailContent] counted them, the similar titles last.
 */
internal fun MediaDetailList(
    list: LazyListState,
    posterTop: Dp,
    posterHeight: Dp,
    compactSimilar: Boolean,
    item: MediaEntry,
    headerFormats: List<MediaFormatBadge>,
    bridge: NavigationBridge,
    lowerTarget: String,
    contentMoving: MutableState<Boolean>,
    scope: CoroutineScope,
    motion: MotionTokens,
    lowerContentFocus: FocusRequester,
    entryActionFocus: FocusRequester,
    onPlay: (MediaEntry, Boolean) -> Unit,
    panel: MutableState<String>,
    model: AppModel,
    episodic: Boolean,
    subtitlePreference: String,
    entryActionId: String,
    versions: List<MediaVersion>,
    upToActions: Modifier,
    infoWidth: Dp,
    version: MediaVersion?,
    children: List<MediaEntry>,
    episodeLayout: String?,
    numberColumns: Int,
    childSelected: MutableIntState,
    people: List<MediaPerson>,
    similarIndex: Int,
    similar: List<MediaEntry>,
    similarEntryFocus: FocusRequester,
    peopleEntryFocus: FocusRequester,
    detailRowGutter: Float,
): @Composable () -> Unit = {
    val gutter = detailRowGutter.dp
    val moveIntoContent: (Modifier) -> Modifier = remember(bridge, lowerTarget, lowerContentFocus, scope, contentMoving, list, motion) {
        // The handler is rebuilt only when one of the remembered keys changes, and it is wrapped
        // as a modifier transformer applied to each action, so Down from any action goes into the
        // content.
        val handler = MoveIntoContentKeyHandler(bridge, lowerTarget, lowerContentFocus, scope, contentMoving, list, motion)
        ({ modifier: Modifier -> modifier.onPreviewKeyEvent(handler) })
    }
    val season = children.getOrNull(childSelected.intValue)?.takeIf { item.type == "Series" }
    LaunchedEffect(season?.key) { if (season != null && model.children[season.key] == null) model.loadDetail(season) }
    val episodes = if (item.type == "Season") children else season?.let { model.children[it.key] }.orEmpty()
    LazyColumn(state = list, modifier = Modifier.fillMaxSize().testTag("detail:list"), contentPadding = PaddingValues(bottom = 48.dp)) {
        // List index 0; the action row is 1.
        item(key = "header") { DetailHeader(item, headerFormats, posterTop, posterHeight, infoWidth) }
        item(key = "actions") {
            // User scrolling is off, so the row moves only as focus moves along it.
            StableLazyRow(
                modifier = moveIntoContent(Modifier).focusGroup().testTag("detail:actions"),
                contentPadding = PaddingValues(pageSidePadding, focusShadowTopGutter, pageSidePadding, focusShadowBottomGutter),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                userScrollEnabled = false,
            ) {
                // Play comes first; restart is added only when there is a resume position above 0.
                if (item.isPlayable || episodic) {
                    item { with(MediaDetailPlayAction(item, moveIntoContent, entryActionFocus, onPlay)) { Content() } }
                    if (item.positionMs > 0) item { with(MediaDetailRestartAction(moveIntoContent, onPlay, item)) { invoke() } }
                }
                // The label shows the played state, but a click opens the "played" dialog instead
                // of toggling it.
                if (model.canMarkPlayed(item)) item {
                    Action(if (item.played) "已看" else "标记已看", "detail-played", selected = item.played, modifier = moveIntoContent(Modifier)) { panel.value = "played" }
                }
                if (model.canFavorite(item)) item { with(MediaDetailFavoriteAction(item, moveIntoContent, entryActionId, entryActionFocus, model)) { invoke() } }
                // The version chooser appears only when there is more than one version.
                if (versions.size > 1) item { Action("▱  版本", icon = null, modifier = moveIntoContent(Modifier)) { panel.value = "version" } }
                if (item.isPlayable || episodic) {
                    item { with(MediaDetailAudioPreferenceAction(moveIntoContent, panel)) { invoke() } }
                    item { with(MediaDetailSubtitlePreferenceAction(subtitlePreference, moveIntoContent, episodic, panel)) { invoke() } }
                }
                // DELETE is filtered out here because it has its own action below, gated by
                // canDelete; the other actions get ids from their lowercased enum names.
                model.itemActions(item).filter { it != MediaAction.DELETE }.forEach { action ->
                    item { Action(action.label, "detail-${action.name.lowercase()}", icon = "restart", modifier = moveIntoContent(Modifier)) { model.runAction(action, item) } }
                }
                if (model.canDelete(item)) item { with(MediaDetailDeleteAction(moveIntoContent, model, item)) { invoke() } }
                // Always added, so "detail-back" can always take focus.
                item { with(MediaDetailBackAction(entryActionId, moveIntoContent, entryActionFocus, model)) { invoke() } }
            }
        }
        // Adds the basic info row after the header and the action row, just before the first
        // section at LowerIndex.
        entryInfoItem(item, compactSimilar)
        // Besides the rule in the section list, this also needs a resolved version.
        if (versions.isNotEmpty() && item.isPlayable && version != null) item(key = "versions") {
            MediaVersionResourcesItem(gutter, lowerTarget, upToActions, versions, item, 240.dp, lowerContentFocus, version, model)
        }
        if (item.type == "Series" && children.isNotEmpty()) {
            // invoke(this) runs the returned content in this item's scope.
            item(key = "seasons") { MediaDetailChildrenItem(lowerTarget, upToActions, children, childSelected, lowerContentFocus, item).invoke(this) }
        }
        // For a season the children are the episodes; for a series they are the selected season's
        // children, loaded by the effect above.
        if (episodic) item(key = "episodes") {
            Column {
                MediaEpisodesItem(lowerTarget, upToActions, item, episodeLayout ?: "horizontal", lowerContentFocus)
                DetailEpisodes(episodes, episodeLayout ?: "horizontal", numberColumns)
            }
        }
        if (people.isNotEmpty()) {
            // Receives the similar shelf's index and focus requester, along with the list state
            // and the move flag.
            peopleSectionItem(people, item, upToActions, peopleEntryFocus, similar, similarIndex, similarEntryFocus, list, contentMoving, scope, motion, model, lowerTarget, gutter)
        }
        if (similar.isNotEmpty()) item(key = "similar") {
            with(MediaDetailSimilarShelf(gutter, people, contentMoving, scope, list, motion, similarIndex, peopleEntryFocus, similar, similarEntryFocus, model)) { Content() }
        }
        // A load error for this detail shows as the last item.
        model.errors["detail:${item.key}"]?.let { error ->
            item(key = "error") { with(MediaDetailEmptyItem(error, model, item)) { Content() } }
        }
    }
}

/** Poster, title, subtitle and format badges at the top of the detail list. */
@Composable
private fun DetailHeader(item: MediaEntry, formats: List<MediaFormatBadge>, posterTop: Dp, posterHeight: Dp, infoWidth: Dp) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = pageSidePadding).padding(top = pageTopPadding + posterTop),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // A poster height of 0 hides the poster; when shown it keeps a 2:3 aspect ratio.
        if (posterHeight > 0.dp) {
            ArtworkView(item, item.primary, Modifier.height(posterHeight).aspectRatio(2f / 3f).clip(sunnyShape(16.dp)), requestWidth = 400, direction = true)
        }
        Column(Modifier.width(infoWidth), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            MediaTitle(item, fontSize = 34.sp)
            if (item.subtitle.isNotBlank()) SunnyText(item.subtitle, color = SunnyColors.secondary, fontSize = 13.sp, marquee = false)
            MediaFormatStrip(badges = formats, id = "detail:formats")
        }
    }
}

/** A season's episodes in the chosen layout: a row of cards, a list, or a grid of numbers. */
@Composable
private fun DetailEpisodes(episodes: List<MediaEntry>, layout: String, numberColumns: Int) {
    val model = LocalAppModel.current
    // Each episode opens its own detail page.
    val open = { episode: MediaEntry -> model.navigate(Route.Detail(episode)) }
    when (layout) {
        "vertical" -> Column(Modifier.padding(horizontal = pageSidePadding).testTag("episodes:list"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            episodes.forEach { episode ->
                FocusTile("episode:${episode.key}", Modifier.fillMaxWidth(), onLongClick = { model.showItemActions(episode) }, onClick = { open(episode) }, sharedMedia = episode) { _ ->
                    Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        SunnyText("${episode.episode}", color = SunnyColors.accent, fontSize = 16.sp)
                        SunnyText(episode.title, Modifier.weight(1f), SunnyColors.text, 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (episode.played) SunnyText("已看", color = SunnyColors.secondary, fontSize = 11.sp)
                    }
                }
            }
        }
        "numbers" -> Column(Modifier.padding(horizontal = pageSidePadding).testTag("episodes:numbers"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // numberColumns is at least 1, which chunked needs; the last row may be shorter than
            // the others.
            episodes.chunked(numberColumns).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { episode ->
                        FocusTile("episode:${episode.key}", Modifier.size(68.dp, 48.dp), selected = episode.played, onClick = { open(episode) }) { _ ->
                            SunnyText("${episode.episode}", color = SunnyColors.text, fontSize = 17.sp)
                        }
                    }
                }
            }
        }
        else -> Box(Modifier.padding(start = (pageSidePadding - focusShadowGutter).coerceAtLeast(0.dp))) {
            // loadMore is a no-op here, so this row shows only the episodes passed in.
            EpisodeHorizontal(episodes, loadMore = {})
        }
    }
}

/** Scrolls the detail list to item [index] and focuses [focus] there once it is laid out. */
internal fun moveContent(
    scope: CoroutineScope,
    contentMoving: MutableState<Boolean>,
    list: LazyListState,
    motion: MotionTokens,
    index: Int,
    focus: FocusRequester?,
    temporary: Boolean = false,
) {
    // A move is dropped, not queued, while another is still running.
    if (contentMoving.value) return
    contentMoving.value = true
    scope.launch {
        try {
            // A temporary move only brings the item into view; otherwise it is aligned to the top.
            list.revealItem(index, motion, alignTop = !temporary)
            // With no focus target the move only scrolls.
            if (focus == null) return@launch
            // The target may not be composed just after the scroll, so focus is retried once per
            // frame for up to 24 frames until requestFocus returns true. runCatching absorbs the
            // exception a requester throws while it is unattached. After 24 failures the move
            // gives up and focus stays where it was.
            repeat(24) {
                withFrameNanos { }
                if (runCatching { focus.requestFocus() }.getOrDefault(false)) return@launch
            }
        } finally {
            // Runs on return and on cancellation alike, so the flag is always cleared.
            contentMoving.value = false
        }
    }
}

/** Up from the similar titles goes back to the cast row, when there is one. */
internal fun MediaDetailKeyHandler(
    people: List<MediaPerson>,
    currentIndex: Int,
    peopleEntryFocus: FocusRequester,
    scope: CoroutineScope,
    contentMoving: MutableState<Boolean>,
    list: LazyListState,
    motion: MotionTokens,
): (KeyEvent) -> Boolean = { event ->
    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp && people.isNotEmpty()) {
        // Goes to the item just above the current one, taken to be the cast row; for example, a
        // similar shelf at index 6 moves to index 5.
        moveContent(scope, contentMoving, list, motion, currentIndex - 1, peopleEntryFocus)
        true
    } else {
        // Up with no cast, and every other key, falls through to default focus handling.
        false
    }
}

/** One version tile of the detail's resources row. */
@Composable
internal fun LazyItemScope.MediaVersionItem(
    index: Int,
    shown: MediaVersion,
    versions: List<MediaVersion>,
    item: MediaEntry,
    resourceWidth: Dp,
    lowerTarget: String,
    lowerContentFocus: FocusRequester,
    version: MediaVersion,
    model: AppModel,
) = VersionItemContent(versions, item, resourceWidth, lowerTarget, lowerContentFocus, version, model).invoke(this, index)

/**
 * Cards to choose one of [items] (the seasons of a series): focusing or clicking a card selects it;
 * with [wrapAround], left on the first card goes to the last and right on the last to the first.
 */
@Composable
internal fun AccordionCards(
    items: List<MediaEntry>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    firstFocusRequester: Modifier,
    target: String,
    wrapAround: Boolean,
) {
    // One requester per card, rebuilt when the number of cards changes.
    val requesters = remember(items.size) { List(items.size) { FocusRequester() } }
    StableLazyRow(
        modifier = Modifier.fillMaxWidth().testTag(target),
        contentPadding = PaddingValues(0.dp, focusShadowTopGutter, focusShadowGutter, focusShadowBottomGutter),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Keyed by entry key, so a card's focus state follows its entry.
        itemsIndexed(items, key = { _, entry -> entry.key }) { index, entry ->
            Column(Modifier.width(110.dp)) {
                // The first card carries the caller's modifier, so the caller can focus it.
                // Focusing a card selects it, and it calls onSelect only when the index differs
                // from the current one.
                FocusTile(
                    "$target:${entry.key}",
                    (if (index == 0) firstFocusRequester else Modifier)
                        .fillMaxWidth()
                        .aspectRatio(2f / 3f)
                        .focusRequester(requesters[index])
                        .onPreviewKeyEvent { event ->
                            if (!wrapAround || event.type != KeyEventType.KeyDown || items.size < 2) return@onPreviewKeyEvent false
                            // With 5 cards, Left on index 0 goes to 4 and Right on index 4 goes to
                            // 0; fewer than 2 cards never wrap.
                            val wrapTo = when {
                                event.key == Key.DirectionLeft && index == 0 -> items.lastIndex
                                event.key == Key.DirectionRight && index == items.lastIndex -> 0
                                else -> return@onPreviewKeyEvent false
                            }
                            // A failed request (for example, a card that is not composed) returns
                            // false, so the key falls through to default handling.
                            runCatching { requesters[wrapTo].requestFocus() }.getOrDefault(false)
                        },
                    selected = index == selectedIndex,
                    onFocused = { if (index != selectedIndex) onSelect(index) },
                    onClick = { onSelect(index) },
                    sharedMedia = entry,
                ) { _ ->
                    ArtworkView(entry, entry.primary, Modifier.fillMaxSize(), requestWidth = 320, direction = true)
                }
                // The selected card's title is drawn in the accent colour.
                SunnyText(entry.title, Modifier.padding(top = 8.dp), if (index == selectedIndex) SunnyColors.accent else SunnyColors.text, 13.sp, maxLines = 1)
            }
        }
    }
}

/** A cast member: round picture (or the first letter of the name), name and role. */
@Composable
internal fun PeopleCard(person: MediaPerson, onClick: (MediaPerson) -> Unit, modifier: Modifier = Modifier) {
    // The person is wrapped as a "Person" entry so the artwork tile can load the picture. A blank
    // id becomes "person:" plus the name, and sourceId is empty outside a detail page.
    val actor = MediaEntry(
        id = person.id.ifBlank { "person:${person.name}" },
        sourceId = LocalDetailEntry.current?.sourceId.orEmpty(),
        title = person.name,
        type = "Person",
        primary = person.primary,
    )
    // The column is wider than the 88 dp circle, which leaves room for the name and the role.
    Column(modifier.width(104.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The tile tag uses the wrapped entry's key.
        FocusTile("person:${actor.key}", Modifier.size(88.dp), shape = CircleShape, onClick = { onClick(person) }) { focused -> ArtworkTile(actor, person).invoke(this, focused) }
        // The name and the role each keep to one line and end in an ellipsis when too long.
        SunnyText(person.name, Modifier.padding(top = 9.dp), SunnyColors.text, 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        SunnyText(person.role, color = SunnyColors.secondary, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
    }
}

/** A card group that hands focus back to the tile in it that had it last. */
internal fun Modifier.focusClass(): Modifier = focusRestorer()
