/*
 * Builds the live TV guide: it picks an IPTV source, shows that source's channels filtered by
 * group or by search, and moves remote-control focus between the source button, the search
 * keyboard, the group list and the channel grid. LiveTvScreen derives the visible list from
 * saveable state (source, group, query, focused channel). It hands those State holders and its
 * FocusRequesters to key handlers and ChannelGridContent, which change selection or move focus
 * through them. The layout has three forms: compact handset, wide handset, and TV with a side
 * group column. Channel lists are polled while the screen is at least STARTED, and TvSourceDialog
 * adds or edits an IPTV source through AppModel.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.storage.PinyinIndex
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.source.iptv.TvChannel
import kotlinx.coroutines.launch

/**
 * onPlay is not called here; it is passed unchanged to whichever ChannelGridContent is composed.
 */
@Composable
fun LiveTvScreen(onPlay: (MediaEntry, Boolean) -> Unit) {
    val model = LocalAppModel.current
    val handset = LocalHandset.current
    // Only IPTV sources appear on this screen, and the filter runs again on every recomposition.
    val sources = model.sources.filter { it.kind == SourceKind.IPTV }
    var selectedSourceId by rememberSaveable { mutableStateOf("") }
    // selectedSourceId starts empty, so the first IPTV source is used until the user picks one.
    // The same fallback applies if the saved id no longer exists, so source is null only when
    // there are no IPTV sources at all.
    val source = sources.firstOrNull { it.id == selectedSourceId } ?: sources.firstOrNull()
    // These saveable states are keyed on the source id, so switching source resets the group,
    // focused channel, search flag and query. The group, focus and search values are kept as State
    // objects so SourceKeyHandler and ChannelGridContent can write them.
    val selectedGroupState = rememberSaveable(source?.id) { mutableStateOf("") }
    var selectedGroup by selectedGroupState
    val focusedChannelState = rememberSaveable(source?.id) { mutableStateOf("") }
    var focusedChannel by focusedChannelState
    var showSourcePicker by remember { mutableStateOf(false) }
    var showSourceDialog by remember { mutableStateOf(false) }
    val searchingState = rememberSaveable(source?.id) { mutableStateOf(false) }
    var searching by searchingState
    var query by rememberSaveable(source?.id) { mutableStateOf("") }
    // Empty when there is no source or no list has been stored for it yet.
    val allChannels = source?.let { model.tvChannels[it.id] }.orEmpty()
    // Groups keep the order in which they first appear in the channel list.
    val groups = remember(allChannels) { allChannels.map(TvChannel::group).distinct() }
    // A blank group means "all channels", the first tile in the group list.
    val groupChannels = remember(allChannels, selectedGroup) {
        if (selectedGroup.isBlank()) allChannels else allChannels.filter { it.group == selectedGroup }
    }
    // Numbers are 1-based positions in the full source list, so a channel keeps the same number
    // under any group filter or search. The third channel is always 3.
    val numbers = remember(allChannels) {
        allChannels.mapIndexed { index, channel -> channel.id to index + 1 }.toMap()
    }
    val trimmedQuery = query.trim()
    // The query counts as numeric only if every character is a digit. Number 5 is padded to "005",
    // so "05" matches it, and "12" matches both 12 ("012") and 112. Elvis binds tighter than ||,
    // so a failed or absent number match still falls through to the title match.
    val numericQuery = trimmedQuery.takeIf { it.all(Char::isDigit) }
    // rememberSearchMatches can yield null. The channel list treats null as empty, but the
    // no-match message below appears only for a non-null empty result.
    val searchResults = if (searching && trimmedQuery.isNotEmpty()) {
        rememberSearchMatches(allChannels, trimmedQuery) { channel ->
            numericQuery?.let { digits ->
                numbers[channel.id].toString().padStart(3, '0').contains(digits)
            } ?: false || PinyinIndex.matches(channel.title, trimmedQuery)
        }
    } else {
        // With search closed or the query blank, every channel of the source counts as a result.
        allChannels
    }
    // While searching, the group filter is ignored, so search covers the whole source.
    val channels = if (searching) searchResults ?: emptyList() else groupChannels
    // If the saved focused id is not in the visible list, highlighting falls back to the first
    // visible channel, or null when the list is empty.
    val focusedEntry = channels.firstOrNull { it.id == focusedChannel } ?: channels.firstOrNull()
    val sourceToken = remember { FocusRequester() }
    val searchToken = remember { FocusRequester() }
    val firstKeyToken = remember { FocusRequester() }
    val searchQueryToken = remember { FocusRequester() }
    val searchKeyToken = remember { FocusRequester() }
    val firstChannelToken = remember { FocusRequester() }
    // One requester for the "" all-channels tile plus one per group, rebuilt whenever the group
    // list changes.
    val groupTokens = remember(groups) {
        listOf("").plus(groups).associateWith { FocusRequester() }
    }
    val channelGridState = rememberLazyGridState()
    // groupListState scrolls the TV side column and groupRailState the handset row. Both go to
    // SourceKeyHandler so it can scroll whichever one is shown.
    val groupListState = rememberLazyListState()
    val groupRailState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Binds the current visible list, grid state and requester to the top-level enterChannels. Its
    // Boolean result is used directly as "key consumed" by the callers.
    fun enterChannels(): Boolean = enterChannels(channels, channelGridState, firstChannelToken, scope)

    // Clears the query as well as the flag, so reopening search starts empty, then returns focus
    // to the search button.
    fun closeSearch() {
        searching = false
        query = ""
        requestSearchFocus(searchToken, FocusDirection.Enter)
    }

    // With no IPTV source yet, the button opens the add dialog instead of an empty picker.
    val openSources: () -> Unit = {
        if (sources.isEmpty()) {
            showSourceDialog = true
        } else {
            showSourcePicker = true
        }
    }
    // A new SourceKeyHandler is built for each key event, so it always sees the current groups and
    // states. Returning true consumes the event before normal focus movement. The TV Action and
    // the handset tile share this modifier.
    val sourceToggleModifier = Modifier
        .focusRequester(sourceToken)
        .onPreviewKeyEvent { event ->
            if (
                SourceKeyHandler(
                    searching = searchingState,
                    handset = handset,
                    firstKey = firstKeyToken,
                    scope = scope,
                    groupRowState = groupRailState,
                    groups = groups,
                    groupState = groupListState,
                    groupFocus = groupTokens,
                    group = selectedGroupState,
                )(event)
            ) return@onPreviewKeyEvent true
            false
        }
    val navigationBridge = LocalNavigationBridge.current
    val pageActive = LocalPageActive.current
    // Tells the navigation bridge where focus should enter this page: the keyboard's "A" key while
    // searching, otherwise the source button. While searching, dismissing the content closes
    // search. Nothing is written while the page is inactive, and cleanup receives the same values
    // captured here.
    DisposableEffect(navigationBridge, source?.id, searching, pageActive) {
        val entryEntryId = when {
            searching -> "tv:key:A"
            else -> "tv:source"
        }
        if (pageActive) {
            navigationBridge?.contentEntryId = entryEntryId
            navigationBridge?.dismissContent =
                if (searching) {
                    { closeSearch() }
                } else {
                    null
                }
        }
        onDispose { PageEntryDisposable(pageActive, navigationBridge, entryEntryId).dispose() }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Restarts when the source changes. repeatOnLifecycle cancels pollTvChannels when the screen
    // drops below STARTED and starts it again on return. With no source, nothing is polled.
    LaunchedEffect(source?.id, lifecycle) {
        val config = source ?: return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            pollTvChannels(model, config)
        }
    }
    LaunchedEffect(searching, pageActive) {
        if (searching && pageActive) {
            // Waits one frame so the search keyboard, composed in the same pass that set
            // searching, has its requester attached before focus is requested.
            withFrameNanos {}
            requestSearchFocus(firstKeyToken, FocusDirection.Down)
        }
    }
    LaunchedEffect(groups) {
        // After a reload, a group that has disappeared would leave an empty list, so the selection
        // falls back to all channels.
        if (selectedGroup.isNotBlank() && selectedGroup !in groups) selectedGroup = ""
    }
    // This plain remember flag makes the first run after composition skip the reset. A restored
    // scroll position and saved focused channel then survive recreation. Later changes to group,
    // search flag or query scroll to the top and clear the focused channel.
    var restoringChannelList by remember { mutableStateOf(true) }
    LaunchedEffect(selectedGroup, searching, trimmedQuery) {
        if (restoringChannelList) {
            restoringChannelList = false
            return@LaunchedEffect
        }
        channelGridState.scrollToItem(0)
        focusedChannel = ""
    }
    // Handset layouts drop the bottom padding, and TV layouts keep 16dp.
    Column(
        Modifier.fillMaxSize().testTag("tv:guide-page").padding(horizontal = pageSidePadding).padding(top = pageTopPadding, bottom = if (handset) 0.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (handset) 12.dp else 14.dp),
    ) {
        if (handset) {
            // Compact handsets stack the heading above the actions. Wider handsets put both in one
            // row, with the actions fixed at 300dp.
            if (LocalCompact.current) {
                Heading(handset = handset, channelCount = allChannels.size)
                PhoneActions(
                    handset = handset,
                    source = source,
                    sourceModifier = sourceToggleModifier,
                    onOpenSources = openSources,
                    searching = searching,
                    searchRequester = searchToken,
                    nextKeyRequester = firstKeyToken,
                    model = model,
                    onToggleSearch = { if (searching) { closeSearch() } else { searching = true } },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Heading(handset = handset, channelCount = allChannels.size, modifier = Modifier.weight(1f))
                    PhoneActions(
                        handset = handset,
                        source = source,
                        sourceModifier = sourceToggleModifier,
                        onOpenSources = openSources,
                        searching = searching,
                        searchRequester = searchToken,
                        nextKeyRequester = firstKeyToken,
                        model = model,
                        onToggleSearch = { if (searching) { closeSearch() } else { searching = true } },
                        modifier = Modifier.width(300.dp),
                    )
                }
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Heading(handset = handset, channelCount = allChannels.size)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Action(
                        source?.name ?: "添加 TV 视频源",
                        "tv:source",
                        icon = "tv",
                        modifier = sourceToggleModifier,
                        onClick = openSources,
                    )
                    Search(
                        source = source,
                        handset = handset,
                        searching = searching,
                        searchRequester = searchToken,
                        nextKeyRequester = firstKeyToken,
                        onToggleSearch = { if (searching) { closeSearch() } else { searching = true } },
                    )
                    Refresh(source = source, model = model, handset = handset)
                }
            }
        }
        when {
            // With no source, only this prompt is shown instead of error or loading text.
            source == null -> SunnyText(
                "尚未添加 TV 视频源。支持 HTTP(S) M3U / M3U8 频道列表。",
                color = SunnyColors.text,
                fontSize = 16.sp,
            )
            else -> {
                // Errors and loading flags share the "tv:<source id>" key that Refresh also reads.
                model.errors["tv:${source.id}"]?.let { message ->
                    SunnyText(message, color = SunnyColors.warning, fontSize = 14.sp)
                }
                // The loading text shows only when there is nothing to display yet, so a refresh
                // of an existing list keeps the channels on screen.
                if (model.loading["tv:${source.id}"] == true && allChannels.isEmpty()) {
                    SunnyText("正在读取频道列表…", color = SunnyColors.secondary, fontSize = 14.sp)
                }
            }
        }
        if (searching) {
            Column(Modifier.fillMaxWidth().testTag("tv:search-panel"), verticalArrangement = Arrangement.Top) {
                // The keyboard and query field share requesters so focus can pass between them.
                // The last lambda moves focus up from the keyboard to the search button.
                RemoteSearchKeyboard(
                    "tv:key",
                    query,
                    { query = it },
                    searchQueryToken,
                    searchKeyToken,
                    firstKeyToken,
                    { searchToken.requestFocus() },
                )
                // Pressing down or IME Done in the field moves focus into the channel grid when it
                // has channels.
                SearchQueryField(
                    "频道名称或编号",
                    query,
                    { query = it },
                    searchQueryToken,
                    searchKeyToken,
                    Modifier.fillMaxWidth(),
                    "tv:query",
                    onDown = ::enterChannels,
                    onImeDone = { enterChannels() },
                )
            }
            if (trimmedQuery.isNotEmpty() && searchResults != null && searchResults.isEmpty()) {
                SunnyText("没有找到匹配的频道", color = SunnyColors.secondary, fontSize = 14.sp)
            }
            ChannelGridContent(
                handset = handset,
                searching = searchingState,
                visible = channels,
                highlighted = focusedEntry,
                source = source,
                numbers = numbers,
                group = selectedGroupState,
                groupFocus = groupTokens,
                model = model,
                listState = channelGridState,
                firstChannel = firstChannelToken,
                sourceFocus = sourceToken,
                queryFocus = searchQueryToken,
                focusedChannel = focusedChannelState,
                onPlay = onPlay,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        }
        else if (handset) {
            // On handsets the groups form a horizontal rail above the grid, with the all-channels
            // tile first.
            LazyRow(modifier = Modifier.fillMaxWidth().testTag("tv:groups"), state = groupRailState, contentPadding = PaddingValues(4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(listOf("").plus(groups), key = { it }) { group ->
                    GroupTile(
                        group = group,
                        handset = handset,
                        selectedGroup = selectedGroup,
                        groupTokens = groupTokens,
                        sourceToken = sourceToken,
                        enterChannels = ::enterChannels,
                        selectGroup = { selectedGroup = it },
                    )
                }
            }
            ChannelGridContent(
                handset = handset,
                searching = searchingState,
                visible = channels,
                highlighted = focusedEntry,
                source = source,
                numbers = numbers,
                group = selectedGroupState,
                groupFocus = groupTokens,
                model = model,
                listState = channelGridState,
                firstChannel = firstChannelToken,
                sourceFocus = sourceToken,
                queryFocus = searchQueryToken,
                focusedChannel = focusedChannelState,
                onPlay = onPlay,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        } else {
            // On TV a fixed 158dp group column sits to the left of the grid, and the grid takes
            // the remaining width.
            Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.width(158.dp).fillMaxHeight().testTag("tv:groups").sunnyPanel(18.dp).padding(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SunnyText("频道分组", color = SunnyColors.secondary, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
                    LazyColumn(state = groupListState, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        items(listOf("").plus(groups), key = { it }) { group ->
                            GroupTile(
                                group = group,
                                handset = handset,
                                selectedGroup = selectedGroup,
                                groupTokens = groupTokens,
                                sourceToken = sourceToken,
                                enterChannels = ::enterChannels,
                                selectGroup = { selectedGroup = it },
                            )
                        }
                    }
                }
                ChannelGridContent(
                    handset = handset,
                    searching = searchingState,
                    visible = channels,
                    highlighted = focusedEntry,
                    source = source,
                    numbers = numbers,
                    group = selectedGroupState,
                    groupFocus = groupTokens,
                    model = model,
                    listState = channelGridState,
                    firstChannel = firstChannelToken,
                    sourceFocus = sourceToken,
                    queryFocus = searchQueryToken,
                    focusedChannel = focusedChannelState,
                    onPlay = onPlay,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
            SunnyText("← → 切换分组与频道  ·  确认播放  ·  播放中：↑ ↓ 换台 / 确认选台 / 菜单设置", color = SunnyColors.secondary, fontSize = 11.sp)
        }
    }
    // Picking a source changes selectedSourceId. Through the keyed saveable states above, this
    // also resets group and search.
    if (showSourcePicker) ChoiceDialog("选择 TV 视频源", sources.map { it.id to it.name }, source?.id.orEmpty(), { showSourcePicker = false }, onChoose = { selectedSourceId = it; showSourcePicker = false })
    if (showSourceDialog) TvSourceDialog(
        onClose = { showSourceDialog = false },
        onConnected = {
            selectedSourceId = model.sources.lastOrNull { it.kind == SourceKind.IPTV }?.id.orEmpty()
            showSourceDialog = false
        },
    )
}

/**
 * Shows the title and total channel count of the source, ignoring any group or search filter.
 */
@Composable private fun Heading(handset: Boolean, channelCount: Int, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        SunnyText("电视直播", color = SunnyColors.text, fontSize = if (handset) 24.sp else 28.sp, fontWeight = FontWeight.Bold)
        SunnyText("$channelCount 个频道  ·  每6小时自动更新", color = SunnyColors.secondary, fontSize = 12.sp)
    }
}
/**
 * Shown only when a source exists. The click re-reads the loading flag at click time, so a press
 * during an ongoing load does nothing.
 */
@Composable private fun Refresh(source: SourceConfig?, model: AppModel, handset: Boolean) {
    source ?: return
    val loading = model.loading["tv:${source.id}"] == true
    Action(
        if (loading) "刷新中…" else "刷新",
        "tv:refresh",
        icon = "repeat",
        dense = handset,
        onClick = { if (model.loading["tv:${source.id}"] != true) model.loadTvChannels(source.id, true) },
    )
}
/**
 * Shown only with a source. While search is open, Down jumps to the keyboard's first key. The
 * event is consumed only if that focus request reports success; otherwise normal focus search
 * handles it.
 */
@Composable private fun Search(source: SourceConfig?, handset: Boolean, searching: Boolean, searchRequester: FocusRequester, nextKeyRequester: FocusRequester, onToggleSearch: () -> Unit) {
    source ?: return
    Action(
        if (searching) "关闭搜索" else "搜索频道",
        "tv:search",
        selected = searching,
        icon = "search",
        modifier = Modifier.focusRequester(searchRequester).onPreviewKeyEvent { event ->
            if (searching && event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && requestSearchFocus(nextKeyRequester, FocusDirection.Down)) {
                true
            } else false
        },
        dense = handset,
        onClick = onToggleSearch,
    )
}
/**
 * The source tile takes the width left after Search and Refresh. It carries sourceModifier, so it
 * gets the same key handling as the TV source button.
 */
@Composable private fun PhoneActions(
    handset: Boolean,
    source: SourceConfig?,
    sourceModifier: Modifier,
    onOpenSources: () -> Unit,
    searching: Boolean,
    searchRequester: FocusRequester,
    nextKeyRequester: FocusRequester,
    model: AppModel,
    onToggleSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        FocusTile("tv:source", Modifier.weight(1f).then(sourceModifier), showBorder = true, onClick = onOpenSources) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                LineIcon("tv", SunnyColors.accent)
                SunnyText(source?.name ?: "添加 TV 视频源", color = SunnyColors.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, placeholder = source == null, modifier = Modifier.weight(1f))
            }
        }
        Search(
            source = source,
            handset = handset,
            searching = searching,
            searchRequester = searchRequester,
            nextKeyRequester = nextKeyRequester,
            onToggleSearch = onToggleSearch,
        )
        Refresh(source, model, handset)
    }
}

/**
 * The key that moves into the grid follows the layout: Down from the handset rail, Right from the
 * TV column. Up goes to the source button from any handset tile, but on TV only from the
 * all-channels tile, so Up on other tiles still moves within the column. A group with no requester
 * gets none and cannot be focused by key handlers.
 */
@Composable
private fun GroupTile(
    group: String,
    handset: Boolean,
    selectedGroup: String,
    groupTokens: Map<String, FocusRequester>,
    sourceToken: FocusRequester,
    enterChannels: () -> Boolean,
    selectGroup: (String) -> Unit,
) {
    FocusTile(
        "tv:group:$group",
        Modifier
            .then(groupTokens[group]?.let { Modifier.focusRequester(it) } ?: Modifier)
            .onPreviewKeyEvent { event ->
                when {
                    event.type != KeyEventType.KeyDown -> false
                    event.key == (if (handset) Key.DirectionDown else Key.DirectionRight) -> enterChannels()
                    event.key == Key.DirectionUp && (handset || group.isEmpty()) -> {
                        sourceToken.requestFocus()
                        true
                    }
                    else -> false
                }
            },
        selected = group == selectedGroup,
        onClick = { selectGroup(group) },
    ) {
        SunnyText(
            if (group.isEmpty()) "全部频道" else group,
            color = SunnyColors.text,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}

/**
 * With source null the dialog adds a source; otherwise it edits one, prefilled from it and reset
 * when its id changes. onConnected defaults to onClose. Dismissal and save are both ignored while
 * model.busy. Focus runs name, then URL, then save, and Up from save returns to the URL field.
 */
@Composable
fun TvSourceDialog(onClose: () -> Unit, onConnected: () -> Unit = onClose, source: SourceConfig? = null) {
    val model = LocalAppModel.current
    val focusMotion = LocalTvFocusMotion.current
    LaunchedEffect(source?.id) { focusMotion.horizontal = false }
    var name by remember(source?.id) { mutableStateOf(source?.name ?: "") }
    var url by remember(source?.id) { mutableStateOf(source?.baseUrl ?: "") }
    val nameToken = remember { FocusRequester() }
    val urlToken = remember { FocusRequester() }
    val submitToken = remember { FocusRequester() }
    SurfaceDialog({ if (!model.busy) onClose() }, 700.dp) {
        Column(Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            SunnyText(if (source == null) "添加 TV 视频源" else "编辑 TV 视频源", color = SunnyColors.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            SunnyText("支持 HTTP(S) M3U / M3U8 频道列表，由你提供来源地址。", color = SunnyColors.secondary, fontSize = 14.sp)
            Field(
                "标题",
                name,
                { name = it },
                autoFocus = true,
                focusRequester = nameToken,
                nextFocus = urlToken,
                testTag = "tv:name",
                singleLine = true,
            )
            Field(
                "M3U 链接",
                url,
                { url = it },
                focusRequester = urlToken,
                nextFocus = submitToken,
                previousFocus = nameToken,
                actionLabel = "填写完成",
                testTag = "tv:url",
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                FocusTile(
                    "tv:save",
                    Modifier.focusRequester(submitToken).focusProperties { up = urlToken },
                    onClick = {
                        if (!model.busy) {
                            if (source == null) {
                                model.addSource(SourceKind.IPTV, name, url, "", "", onConnected)
                            } else {
                                model.updateSource(source.id, name, url, "", "", onConnected)
                            }
                        }
                    },
                ) {
                    SunnyText(
                        if (model.busy) "保存中…" else "保存源",
                        color = SunnyColors.text,
                        fontSize = 15.sp,
                        modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp),
                    )
                }
            }
        }
    }
}
