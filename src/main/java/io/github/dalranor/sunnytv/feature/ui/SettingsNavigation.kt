/*
 * Builds the settings screen's navigation: a category rail beside the content, or a popup category
 * menu on a handset held upright, plus a row of section chips and the cards for adding and listing
 * sources. SettingsLayout creates one SettingsFocusTargets and shares it through
 * LocalSettingsFocusTargets. SettingsCategories looks up its category requesters there,
 * SettingsSubnavigation registers its entry chip as the section, and the content box is the
 * fallback. Focus can then jump between rail, chips and content. While composed, the layout also
 * tells the navigation bridge which tile id is the settings entry, and clears it on dispose.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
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
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import kotlinx.coroutines.launch

/**
 * Pairs of category title and icon name, in display order for both the rail and the popup. The
 * title is also the category value passed to onCategory, the FocusTile id suffix and the
 * LazyColumn key, so titles must stay unique.
 */
internal val settingsCategories = listOf(
    "媒体来源" to "library",
    "外观" to "palette",
    "性能" to "speed",
    "播放" to "play",
    "灯带设置" to "light",
    "设备与诊断" to "stats",
    "关于" to "info",
)

/**
 * The null default lets SettingsCategories and SettingsSubnavigation run outside SettingsLayout;
 * their safe calls then skip all focus registration.
 */
internal val LocalSettingsFocusTargets = staticCompositionLocalOf<SettingsFocusTargets?> { null }

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun SettingsLayout(
    category: String,
    onCategory: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    val compact = LocalHandset.current
    // The popup menu is used only when both conditions hold; every other device gets the side
    // rail.
    val portrait = compact && isPortrait(LocalConfiguration.current)
    // Saveable, so an open menu stays open across recreation of the activity or configuration.
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    // Remembered so the same requesters live across recompositions; children attach to them and
    // SideEffect reads them by category title.
    val targets = remember { SettingsFocusTargets() }
    val bridge = LocalNavigationBridge.current
    val scope = rememberCoroutineScope()

    // Selects the category, then moves focus into its section row (or the content) after the next frame.
    fun enterCategory(next: String) {
        onCategory(next)
        // Waiting one frame lets the newly selected category compose, so its SettingsSubnavigation
        // has registered targets.section before the request.
        scope.launch {
            withFrameNanos { }
            // Falls back to the content box when the category has no chips; runCatching absorbs
            // the exception requestFocus throws when the requester is not attached yet.
            runCatching { (targets.section ?: targets.content).requestFocus() }
        }
    }

    // Runs after every successful composition, so the left-exit target always follows the current
    // category. For category "关于" the bridge entry becomes "settings:关于", the same id
    // SettingsCategories gives that rail tile; in portrait it is "settings:menu", the menu tile's
    // id.
    SideEffect {
        targets.category = if (portrait) null else targets.categories[category]
        bridge?.contentEntryId = if (portrait) "settings:menu" else "settings:$category"
    }
    // The onDispose lambda captures the bridge of its own effect, so leaving composition or
    // switching bridges clears the old bridge's entry rather than leaving it pointing at a removed
    // tile.
    DisposableEffect(bridge) { onDispose { bridge?.contentEntryId = null } }
    CompositionLocalProvider(LocalSettingsTiles provides true, LocalSettingsFocusTargets provides targets) {
        val body = Modifier
            .fillMaxSize()
            .padding(horizontal = pageSidePadding)
            .padding(top = pageTopPadding)
        if (portrait) {
            Column(body, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Box(contentAlignment = Alignment.TopStart) {
                    // Only the current category is shown here; tapping it opens the popup listing
                    // all categories.
                    FocusTile("settings:menu", onClick = { menuOpen = true }) { _ ->
                        Row(
                            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Falls back to the "info" icon when the category title is not in
                            // settingsCategories.
                            LineIcon(settingsCategories.firstOrNull { it.first == category }?.second ?: "info", color = SunnyColors.accent)
                            SunnyText(category, color = SunnyColors.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    if (menuOpen) {
                        // A focusable popup takes key and back input while open; dismissing it
                        // only closes the menu.
                        Popup(
                            alignment = Alignment.TopStart,
                            properties = PopupProperties(focusable = true),
                            onDismissRequest = { menuOpen = false },
                        ) {
                            Column(Modifier.width(240.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Choosing here calls onCategory directly rather than
                                // enterCategory, so focus is not pushed into the content after the
                                // menu closes.
                                settingsCategories.forEach { (title, icon) ->
                                    FocusTile(
                                        "settings:menu:$title",
                                        Modifier.fillMaxWidth(),
                                        onClick = {
                                            onCategory(title)
                                            menuOpen = false
                                        },
                                    ) { _ ->
                                        Row(
                                            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            LineIcon(icon, color = if (title == category) SunnyColors.accent else SunnyColors.secondary)
                                            SunnyText(title, color = SunnyColors.text, fontSize = 15.sp)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // weight(1f) gives the content all height left below the menu tile.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
            }
        } else {
            val railWidth = if (LocalCompact.current) 152.dp else 190.dp
            Row(body, horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(railWidth)) {
                    // Two callbacks: moving focus onto a rail tile only switches category via
                    // onCategory, while clicking it also enters the category through
                    // enterCategory.
                    SettingsCategories(category, ::enterCategory, onCategory)
                }
                // Leaving the content to the left returns focus to the selected category.
                Box(Modifier.weight(1f).focusRequester(targets.content).focusProperties {
                    // focusGroup makes this exit rule apply when focus leaves the whole content.
                    // Any other direction, or a missing category requester, keeps the default
                    // focus search.
                    exit = { if (it == FocusDirection.Left) targets.category ?: FocusRequester.Default else FocusRequester.Default }
                }.focusGroup(), contentAlignment = Alignment.TopStart) { content() }
            }
        }
    }
}

@Composable
internal fun SettingsCategories(category: String, onEnter: (String) -> Unit, onCategory: (String) -> Unit) {
    val targets = LocalSettingsFocusTargets.current
    // The first item is the rail's header text, so category tiles start at index 1.
    LazyColumn(Modifier.fillMaxWidth().testTag("settings:categories"), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        item {
            SunnyText("设置", color = SunnyColors.secondary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(10.dp, bottom = 6.dp))
        }
        items(settingsCategories, key = { it.first }) { (title, icon) ->
            val requester = targets?.categories?.get(title)
            FocusTile(
                "settings:$title",
                Modifier.fillMaxWidth()
                    .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                    .onFocusChanged { if (it.isFocused && title != category) onCategory(title) },
                onClick = { onEnter(title) },
            ) { _ ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LineIcon(icon, color = if (title == category) SunnyColors.accent else SunnyColors.secondary)
                    SunnyText(title, color = SunnyColors.text, fontSize = 15.sp)
                }
            }
        }
    }
}

@Composable
internal fun SettingsSubnavigation(sections: List<String>, selected: String, onSelect: (String) -> Unit) {
    val targets = LocalSettingsFocusTargets.current
    val bridge = LocalNavigationBridge.current
    // Rebuilt only when the sections list changes, so requesters stay attached to their chips
    // across selection changes.
    val requesters = remember(sections) { sections.associateWith { FocusRequester() } }
    // Uses the first chip when the selection is not among the sections, and null when there are no
    // sections.
    val entry = requesters[selected] ?: requesters.values.firstOrNull()
    // Disposal clears section only if it still holds this entry. When a category switch composes a
    // new subnavigation that registers first, the old one's dispose does not wipe the new entry.
    DisposableEffect(targets, entry) { targets?.section = entry; onDispose { if (targets?.section === entry) targets?.section = null } }
    LazyRow(Modifier.fillMaxWidth().testTag("settings:subnavigation"), contentPadding = PaddingValues(4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(sections, key = { it }) { section ->
            val active = section == selected
            val requester = requesters[section] ?: FocusRequester()
            // Built once per bridge; without a bridge there is no key handler and up/down use
            // default focus search.
            val keys = remember(bridge) { bridge?.let(::settingsSubnavigationKeys) }
            // Sideways moves stay on the chips (the first and last cancel them); up and down go through the bridge.
            FocusTile("settings:section:$section", Modifier.width(if (LocalCompact.current) 96.dp else 120.dp).focusRequester(requester).focusProperties { if (section == sections.first()) left = FocusRequester.Cancel; if (section == sections.last()) right = FocusRequester.Cancel }.then(keys?.let { Modifier.onPreviewKeyEvent(it) } ?: Modifier), onClick = { onSelect(section) }) { _ ->
                SunnyText(section, color = if (active) SunnyColors.accent else SunnyColors.text, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
            }
        }
    }
}

/** 分组项的上下方向是层级切换；左右方向交给默认焦点搜索。 */
private fun settingsSubnavigationKeys(
    bridge: NavigationBridge,
): (KeyEvent) -> Boolean = { event ->
    if (event.type == KeyEventType.KeyDown) {
        // Only KeyDown is handled; KeyUp and other events return false and pass through.
        when (event.key) {
            // Returning false lets default search move sideways, where the Cancel set on the first
            // and last chips stops it at the ends.
            Key.DirectionLeft, Key.DirectionRight -> false
            // Up and down return true after calling the bridge, so default focus search never sees
            // them.
            Key.DirectionUp -> { bridge.focusTopChips(); true }
            Key.DirectionDown -> { bridge.focusSettingsRows(); true }
            else -> false
        }
    } else false
}

/**
 * One full-width tile: brand icon from kind and profile, title over description in a weighted
 * column, and a trailing plus icon; id becomes the FocusTile id.
 */
@Composable
internal fun SourceAddCard(kind: SourceKind, profile: EmbyProfile, title: String, description: String, id: String, onClick: () -> Unit) = FocusTile(id,
    Modifier.fillMaxWidth(), onClick = onClick,
) { _ -> Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
    SourceBrandIcon(
        kind,
        profile,
        Modifier.size(42.dp),
    )
    // weight(1f) takes the remaining width, pushing the plus icon to the right edge.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { SunnyText(title, color = SunnyColors.text, fontSize = 17.sp, fontWeight = FontWeight.Medium); SunnyText(description, color = SunnyColors.secondary, fontSize = 12.sp) }
    LineIcon("plus", color = SunnyColors.accent)
} }

@Composable
internal fun SavedSourceCard(source: SourceConfig, onEdit: () -> Unit, onRemove: () -> Unit) {
    // Gives the icon-only remove button an accessibility description, since it shows no text.
    val removeDescription = uiText("移除此来源")
    // Keyed by source id, so a card reused for another source gets fresh requesters.
    val removeFocus = remember(source.id) { FocusRequester() }
    val editFocus = remember(source.id) { FocusRequester() }
    // Right from the edit tile and left from the remove tile (its focusProperties) point at each
    // other, so left/right toggles between the two.
    FocusTile("source:edit:${source.id}", Modifier.fillMaxWidth().focusRequester(editFocus).focusProperties { right = removeFocus }, onClick = onEdit) { _ ->
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            SourceBrandIcon(source, Modifier.size(38.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { SunnyText(source.name, color = SunnyColors.text, fontSize = 17.sp, maxLines = 2, localize = false); SunnyText(sourceBrandName(source), color = SunnyColors.secondary, fontSize = 12.sp) }
            LineIcon("arrow", color = SunnyColors.accent)
            // The remove button is nested inside the edit tile's row, with its own id and onRemove
            // action.
            FocusTile(
                "remove:${source.id}", Modifier.size(48.dp).focusRequester(removeFocus).focusProperties { left = editFocus }
                    .semantics { contentDescription = removeDescription }, restoreFocus = false, onClick = onRemove,
            ) { _ ->
                LineIcon("trash", color = SunnyColors.secondary)
            }
        }
    }
}
