/*
 * Builds the library search page, where an on-screen letter and digit keyboard and a text field
 * edit one query. Local matches are filtered off the main thread from the model's known entries
 * with PinyinIndex.matches on each title. A submitted query goes to model.search, and each active
 * source's results are read back from model.pages and model.errors under "search:<id>" keys.
 * Shared FocusRequesters connect the keyboard, field, search button and first result card, so
 * D-pad Up, Down and Left move between them. lastMatches keeps the last local matches visible
 * while they are recomputed.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.content.res.Configuration
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.storage.PinyinIndex
import io.github.dalranor.sunnytv.feature.Route

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * query is the text being edited and submittedQuery is the text last sent to the model; both are
 * restored after configuration changes and process recreation through rememberSaveable.
 */
@Composable
fun SearchScreen(onPlay: (MediaEntry, Boolean) -> Unit) {
    val model = LocalAppModel.current
    var query by rememberSaveable { mutableStateOf("") }
    var submittedQuery by rememberSaveable { mutableStateOf("") }
    val bridge = LocalNavigationBridge.current
    val pageActive = LocalPageActive.current

    // While the page is active and a bridge exists, the bridge's content entry is set to "key:A",
    // the id of the keyboard's A key built below with id "key". The effect reruns whenever the
    // bridge or pageActive changes, and cleanup goes through BridgeClearOnDispose with the values
    // captured at that time.
    DisposableEffect(bridge, pageActive) {
        if (pageActive && bridge != null) bridge.contentEntryId = "key:A"
        onDispose { BridgeClearOnDispose(pageActive, bridge).dispose() }
    }

    // An edit that moves the trimmed text away from the submitted query clears the server results
    // with model.search("") and resets submittedQuery. For example, with "abc" submitted, typing
    // "abcd" clears them, while "abc " trims back to "abc" and keeps them. An unchanged value
    // returns early.
    fun updateQuery(value: String) {
        if (query == value) return
        query = value
        if (submittedQuery.isNotEmpty() && value.trim() != submittedQuery) {
            model.search("")
            submittedQuery = ""
        }
    }

    // Blank input is ignored, so an empty submit never triggers a search; callers pass the already
    // trimmed query.
    fun submit(value: String) {
        if (value.isNotBlank()) {
            submittedQuery = value
            model.search(value)
        }
    }

    // derivedStateOf re-evaluates only when state read inside knownEntries changes, and it is
    // remembered per model instance.
    val knownEntries by remember(model) {
        derivedStateOf { model.knownEntries(includeUgreenRoutableFolders = false) }
    }
    val trimmedQuery = query.trim()
    // A blank query yields an empty list rather than null, so lastMatches is set for "" and the
    // results list is still laid out.
    val matches = if (trimmedQuery.isBlank()) {
        emptyList()
    } else {
        // 本地候选：已知条目中的非文件夹或剧集，按片名拼音匹配。
        val matchesQuery = remember(trimmedQuery) {
            { entry: MediaEntry -> (!entry.isFolder || entry.type == "Series") && PinyinIndex.matches(entry.title, trimmedQuery) }
        }
        // matchesQuery is remembered per trimmed query, so its identity stays stable. A new lambda
        // each recomposition would restart the producer in rememberSearchMatches. The result is
        // null while matching runs. At most 24 are kept.
        rememberSearchMatches(knownEntries, trimmedQuery, limit = 24, matches = matchesQuery)
    }
    // The page's last matches, with their query: while they are worked out again (the known entries
    // changed) the shelf keeps them, and a page composed afresh (a return to it) lays out its results
    // once its first matches are in, so the list keeps its place and the card it remembers.
    var lastMatches by remember { mutableStateOf<Pair<String, List<MediaEntry>>?>(null) }
    // This assignment runs during composition. While matching is still running, matches is null
    // and the previous pair is kept.
    if (matches != null) lastMatches = trimmedQuery to matches
    // Stored matches are shown only for the exact query they were computed for. After typing "ab"
    // then "abc", suggestions stay empty until the matches for "abc" arrive.
    val suggestions = lastMatches?.takeIf { it.first == trimmedQuery }?.second.orEmpty()

    // serverResults keeps the order of activeSearchSources, so an index into one addresses the
    // same source in the other, as the item keys below rely on.
    val activeSearchSources = model.activeEmbySources()
    val serverResults = activeSearchSources.map { source ->
        val key = "search:${source.id}"
        Triple(source.name, model.pages[key]?.items.orEmpty(), model.errors[key])
    }
    // 搜索结果列表首卡的焦点。
    val searchFirstItem = remember { FocusRequester() }
    val resultsListState = rememberLazyListState()

    val inputFocus = remember { FocusRequester() }
    val submitFocus = remember { FocusRequester() }
    val keyImeFocus = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()
    // Handles Down from the field or search button. It returns false when there are no results, so
    // the key event falls through. When the list is already at the top it focuses the first card
    // directly. Otherwise it scrolls to item 0, waits one frame so that card is composed, and then
    // requests focus. It returns true in that case even though focus arrives later.
    val focusFirstResultFromInput: () -> Boolean = onDown@{
        val hasAnyResult = suggestions.isNotEmpty() || serverResults.any { it.second.isNotEmpty() }
        if (!hasAnyResult) return@onDown false
        val scrolledToTop = resultsListState.firstVisibleItemIndex == 0
        if (scrolledToTop && requestSearchFocus(searchFirstItem, FocusDirection.Down)) return@onDown true
        coroutineScope.launch {
            resultsListState.scrollToItem(0)
            withFrameNanos { }
            requestSearchFocus(searchFirstItem, FocusDirection.Down)
        }
        true
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = pageSidePadding)
            .padding(top = pageTopPadding)
    ) {
        SectionTitle("搜索你的媒体库")
        if (activeSearchSources.any { it.isUgreen }) {
            SunnyText(
                "绿联云：仅筛选当前已加载内容；可先进入媒体库浏览，再按片名或拼音查找。",
                Modifier.testTag("ugreen:search-scope"),
                SunnyColors.secondary, 13.sp, lineHeight = 21.sp,
            )
        }
        // Keys get ids "key:<char>", which matches the bridge entry id set above. onUp is
        // remembered per bridge so its identity stays stable across recompositions, and Up from
        // the top keys hands control back to the bridge's navigation.
        RemoteSearchKeyboard(
            id = "key",
            text = query,
            onChange = ::updateQuery,
            input = inputFocus,
            keyboardReturn = keyImeFocus,
            aKeyFocus = null,
            onUp = bridge?.let { remember(bridge) { { bridge.enterNavigation() } } },
        )
        Row(
            Modifier.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // On IME done, focus moves to the search button before submitting, so the field is
            // left in read-only focus.
            SearchQueryField(
                label = "片名或关键词",
                text = query,
                onChange = { updateQuery(it) },
                input = inputFocus,
                keyboardReturn = keyImeFocus,
                modifier = Modifier.weight(1f),
                fieldRequester = submitFocus,
                onDown = focusFirstResultFromInput,
                onImeDone = { submitFocus.requestFocus(); submit(trimmedQuery) },
            )
            Action(
                "搜索",
                modifier = Modifier
                    .focusRequester(submitFocus)
                    .searchResultEntry(focusFirstResultFromInput)
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when (event.key) {
                            Key.DirectionLeft -> inputFocus.requestFocus(FocusDirection.Left)
                            Key.DirectionUp -> keyImeFocus.requestFocus(FocusDirection.Up)
                            else -> false
                        }
                    },
                selected = true,
                onClick = { submit(trimmedQuery) },
            )
        }
        // The results list first appears once lastMatches is set, which means after the first
        // local matches come in.
        if (lastMatches != null) StableVerticalViewport(
            moving = { false },
            0.dp,
        ) {
            LazyColumn(
                state = resultsListState,
                // 底部留出悬浮导航的实际空间，防止最后一行被遮住。
                contentPadding = PaddingValues(bottom = 30.dp + LocalFloatingNavInset.current),
            ) {
                val openDetail: (MediaEntry) -> Unit = { model.navigate(Route.Detail(it)) }
                // Up from the entry of a result group always returns to the input field and
                // consumes the event.
                val inputBackModifier = Modifier.onPreviewKeyEvent { key ->
                    if (key.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    if (key.key == Key.DirectionUp) { inputFocus.requestFocus(); true } else false
                }
                // The local group is handed searchFirstItem, so its first card is the target of
                // focusFirstResultFromInput.
                if (suggestions.isNotEmpty()) item(key = "search:local") {
                    LocalSearchResults(suggestions, searchFirstItem, openDetail, inputBackModifier)
                }
                // 没有本地候选时，记下第一个有结果的服务器分组。
                val firstActiveIndex = if (suggestions.isEmpty()) serverResults.indexOfFirst { it.second.isNotEmpty() } else -1
                // Groups with neither items nor an error are skipped. Item keys use the source id,
                // so a group keeps its identity if sources reorder. firstActiveIndex is -1
                // whenever local suggestions exist.
                serverResults.forEachIndexed { index, (name, items, error) ->
                    if (items.isEmpty() && error == null) return@forEachIndexed
                    item(key = "search:server:${activeSearchSources[index].id}") {
                        ServerSearchResults(
                            name = name,
                            items = items,
                            firstItem = searchFirstItem,
                            onDetail = openDetail,
                            sourceIndex = index,
                            firstActiveIndex = firstActiveIndex,
                            entryModifier = inputBackModifier,
                            error = error,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Because of the && short-circuit, onDown is called only for a Down KeyDown, and the event is
 * consumed only when onDown reports it handled the key.
 */
private fun Modifier.searchResultEntry(onDown: () -> Boolean): Modifier = onPreviewKeyEvent { event ->
    event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && onDown()
}

/**
 * Each key press appends its character to text through onChange. Backspace drops the last
 * character, and clear sets the text to "". Key ids are "<id>:<label>", so callers can address a
 * key such as "key:A".
 */
@Composable
fun RemoteSearchKeyboard(
    id: String,
    text: String,
    onChange: (String) -> Unit,
    input: FocusRequester,
    keyboardReturn: FocusRequester,
    aKeyFocus: FocusRequester? = null,
    onUp: (() -> Unit)? = null,
) {
    SunnyText("拼音首字母 · 数字", Modifier.padding(top = 8.dp), SunnyColors.secondary, 12.sp)
    // 触屏设备上键盘区可横向滚动，否则居中显示。
    val remote = LocalCompact.current || LocalHandset.current
    // Compact, handset or touch-first devices get a horizontally scrolling key row; others show it
    // centered.
    val touch = remote || LocalTouchFirst.current
    // Up on the top keys is consumed only when onUp is supplied; otherwise the default focus
    // search handles it.
    val onKeysUp = remember(onUp) {
        {
            event: KeyEvent ->
            if (onUp != null && event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                onUp(); true
            } else {
                false
            }
        }
    }
    // Down from the bottom keys moves focus to the input field and is consumed only if that
    // request succeeds.
    val onKeysDown = remember(input) {
        {
            event: KeyEvent ->
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && input.requestFocus(FocusDirection.Down)
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .then(if (touch) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
            .focusGroup(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 字母键分三行：首行向上交给 onUp，末行向下回到输入框。
        val rows = listOf("ABCDEFGHI", "JKLMNOPQR", "STUVWXYZ")
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            rows.forEachIndexed { rowIndex, rowKeys ->
                val rowModifier = when (rowIndex) {
                    0 -> Modifier.onPreviewKeyEvent(onKeysUp)
                    rows.lastIndex -> Modifier.onPreviewKeyEvent(onKeysDown)
                    else -> Modifier
                }
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically, modifier = rowModifier) {
                    rowKeys.forEach { key ->
                        val keyRequester = when (key) {
                            'A' -> aKeyFocus
                            'S' -> keyboardReturn
                            else -> null
                        }
                        SearchKey("$id:$key", key.toString(), keyRequester?.let { Modifier.focusRequester(it) } ?: Modifier) { onChange(text + key) }
                    }
                }
            }
        }
        Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Backspace and clear sit in the top and bottom positions, so they take the same Up
            // and Down handlers as the top and bottom letter rows. Backspace on empty text does
            // nothing.
            SearchIconKey("$id:backspace", "backspace", "退格", Modifier.onPreviewKeyEvent(onKeysUp)) {
                if (text.isNotEmpty()) onChange(text.dropLast(1))
            }
            SearchIconKey("$id:clear", "trash", "清除", Modifier.onPreviewKeyEvent(onKeysDown)) { onChange("") }
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The digit rows reuse the same top and bottom handlers: 1–5 hand Up to onUp and 6–0
            // send Down to the input.
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.onPreviewKeyEvent(onKeysUp)) {
                listOf("1", "2", "3", "4", "5").forEach { k -> SearchKey("$id:$k", k) { onChange(text + k) } }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.onPreviewKeyEvent(onKeysDown)) {
                listOf("6", "7", "8", "9", "0").forEach { k -> SearchKey("$id:$k", k) { onChange(text + k) } }
            }
        }
    }
}

/**
 * Wraps Field with two D-pad rules: Down is routed to onDown, and Up moves focus to
 * keyboardReturn. On a remote-first device the field needs confirmation before editing.
 */
@Composable
fun SearchQueryField(
    label: String,
    text: String,
    onChange: (String) -> Unit,
    input: FocusRequester,
    keyboardReturn: FocusRequester,
    modifier: Modifier = Modifier,
    testTag: String = label,
    fieldRequester: FocusRequester? = null,
    onDown: () -> Boolean,
    onImeDone: () -> Unit,
) {
    // The UI mode type bits are masked out of uiMode and compared with the television type.
    val television = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // 电视，或既非触屏优先也非手机的设备，优先使用遥控键盘。
    val remoteKeyboardPreferred = television || (!LocalTouchFirst.current && !LocalHandset.current)
    Field(
        label,
        text,
        onChange,
        modifier
            .searchResultEntry(onDown)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionUp) return@onPreviewKeyEvent false
                keyboardReturn.requestFocus(FocusDirection.Up)
            },
        confirmToEdit = remoteKeyboardPreferred,
        focusRequester = input,
        testTag = testTag,
        rightWhenReadOnly = fieldRequester,
        onDone = onImeDone,
    )
}

/**
 * Turns an IllegalStateException from requestFocus into false, so callers can fall back, for
 * example by scrolling first and retrying.
 */
fun requestSearchFocus(requester: FocusRequester, direction: FocusDirection): Boolean =
    try { requester.requestFocus(direction) } catch (_: IllegalStateException) { false }

/**
 * A fixed 38dp tile whose label turns bold and accent-colored while focused.
 */
@Composable
private fun SearchKey(id: String, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    FocusTile(id, modifier.size(38.dp), shape = sunnyShape(9.dp), onClick = onClick) { focused -> SunnyText(label, color = if (focused) SunnyColors.accent else SunnyColors.text, fontSize = 17.sp, fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal, maxLines = 1) }
}

@Composable
private fun SearchIconKey(id: String, icon: String, name: String, modifier: Modifier, onClick: () -> Unit) {
    // The text from uiText(name) is used as the content description, because the key shows only an
    // icon.
    val label = uiText(name)
    FocusTile(id, modifier.semantics { contentDescription = label }.size(38.dp), shape = sunnyShape(9.dp), onClick = onClick) { focused ->
        LineIcon(icon, if (focused) SunnyColors.accent else SunnyColors.text, Modifier.size(22.dp))
    }
}

/**
 * Wrapping the body in key(entries, query, limit) discards the whole group when any of the three
 * changes, which cancels the old matching job. A fresh group starts at null until its filter
 * finishes. The sequence stops after limit hits, so with limit 24 a large entry list is scanned
 * only until the 24th match.
 */
@Composable
fun <T> rememberSearchMatches(
    entries: List<T>,
    query: String,
    limit: Int = Int.MAX_VALUE,
    matches: (T) -> Boolean,
): List<T>? = key(entries, query, limit) {
    // 条目、查询或上限变化时整组重建，旧的匹配任务随之取消。
    val matching by produceState<List<T>?>(
        initialValue = null,
        producer = remember(entries, matches, limit) {
            // Filtering runs on Dispatchers.Default, and the finished list is written to value, so
            // the composition sees one complete result and never partial matches.
            val producer: suspend ProduceStateScope<List<T>?>.() -> Unit = {
                value = withContext(Dispatchers.Default) { entries.asSequence().filter(matches).take(limit).toList() }
            }
            producer
        },
    )
    matching
}
