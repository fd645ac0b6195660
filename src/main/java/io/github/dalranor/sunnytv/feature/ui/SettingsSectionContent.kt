/*
 * Builds the scrollable body of one settings page, picking which list items to show by matching
 * the section name against fixed strings. Its only entry point, invoke, runs inside a
 * BoxWithConstraintsScope, because the icon-theme layout reads maxWidth and maxHeight. Every
 * MutableState the page needs comes from the caller through the constructor, so dialogs, expansion
 * flags, chooser selection and typed text outlive this object. Item builders read and write those
 * shared holders, and some sections add or drop items when a setting or a state holder changes.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.AppearanceColor
import io.github.dalranor.sunnytv.core.model.AppearanceDefaults
import io.github.dalranor.sunnytv.core.model.AppearanceMaterial
import io.github.dalranor.sunnytv.core.model.AppearancePolicy
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.feature.AppModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the inputs for one settings section. The MutableState parameters are shared with item
 * builders, which read and write them. For example, chooserState is passed to many items, and
 * addingState and addingProfileState are passed to each item in the add-source section.
 */
internal class SettingsSectionContent(
    private val section: String,
    private val settingsList: LazyListState,
    private val categoryState: MutableState<String>,
    private val model: AppModel,
    private val tvSourcesExpandedState: MutableState<Boolean>,
    private val themeColors: List<AppearanceColor>,
    private val currentColor: AppearanceColor,
    private val hardwareAccelerated: Boolean,
    private val availableMaterials: List<AppearanceMaterial>,
    private val materialFocus: List<FocusRequester>,
    private val handset: Boolean,
    private val coroutine: CoroutineScope,
    private val motion: MotionTokens,
    private val appearanceRestoreMessageState: MutableState<String>,
    private val context: Context,
    private val addingProfileState: MutableState<EmbyProfile?>,
    private val addingState: MutableState<SourceKind?>,
    private val editingSourceState: MutableState<SourceConfig?>,
    private val removingState: MutableState<SourceConfig?>,
    private val resetConfirmState: MutableState<Boolean>,
    private val customColorOpenState: MutableState<Boolean>,
    private val chooserState: MutableState<String?>,
    private val fontChoiceFocus: FocusRequester,
    private val importingFontState: MutableState<Boolean>,
    private val fontTargetState: MutableState<String>,
    private val fontUploadState: MutableState<Boolean>,
    private val heroFocus: FocusRequester,
    private val librariesExpandedState: MutableState<Boolean>,
    private val directUrlState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) = with(scope) {
        // The icon theme previews get wider spacing only when the viewport is large enough for them.
        val isTwoColumnIconTheme = section == "图标主题" && maxWidth >= 796.dp &&
            maxHeight - LocalFloatingNavInset.current >= 432.dp + with(LocalDensity.current) { 60.sp.toDp() }
        // The test tag lets UI tests find this list.
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("settings:viewport"),
            verticalArrangement = Arrangement.spacedBy(if (isTwoColumnIconTheme) 20.dp else 13.dp),
            contentPadding = PaddingValues(bottom = 30.dp + LocalFloatingNavInset.current),
            state = settingsList,
        ) {
            // Every section except the icon-theme one starts with the shared detail header.
            if (section != "图标主题") {
                item {
                    DetailHeader(section, categoryState)
                }
            }
            // The when has no else branch, so an unknown section name shows only the header.
            when (section) {
                // Sections without their own settings only show the storage notice.
                "连接与设备", "画面同步", "布局校准", "颜色与亮度", "运行状态" -> item { AmbilightSettings(section) }
                "当前显示来源" -> {
                    // Several items are objects built and then invoked with the LazyItemScope
                    // receiver (this), while others are entered through with(...). This is the
                    // item-scope receiver in both forms.
                    item { ActiveSourceNote(this) }
                    // Only sources with isMediaServer are listed here. This differs from the
                    // filter used in the saved-sources section.
                    val mediaSources = model.sources.filter { it.isMediaServer }
                    if (mediaSources.isEmpty()) {
                        item { MiniTag("暂无 Emby / Jellyfin 服务器", Mauve) }
                    }
                    // Keys are built from profile ids. LazyColumn rejects duplicate keys, so the
                    // ids must be unique among the listed sources.
                    mediaSources.forEach { profile ->
                        item(key = "active-source:${profile.id}") { HomeSourceCard(profile, model) }
                    }
                }
                "颜色和质感" -> {
                    item { AppearanceModeItem(model) }
                    item(key = "appearance:colors") {
                        ThemeColorPickerItem(themeColors, currentColor, model, customColorOpenState)
                    }
                    item { MonetEnabledToggleItem(model)(this) }
                    // The Monet items are shown only while monetEnabled is true. Turning the
                    // toggle on or off adds or removes these four items on the next recomposition.
                    if (model.settings.monetEnabled) {
                        item { MonetSourceChoiceItem(model, chooserState)(this) }
                        item { MonetStyleChoiceItem(model, chooserState)(this) }
                        item(key = "appearance:mask-color") { MonetMaskToggleItem(model)(this) }
                        item { SettingsMonetTonesItem(model)(this) }
                    }
                    item { SettingsHighPerfToggleItem(model)(this) }
                    // A null result means the chosen material is not blocked. A non-null message
                    // adds a hint item and is also passed to the info item. The check takes the
                    // current material, the high-performance flag, the app's lean value for these
                    // settings, the running SDK level and the hardware-acceleration flag.
                    val materialBlockMessage = AppearancePolicy.blockedReason(
                        model.settings.appearanceMaterial,
                        model.settings.highPerformanceThemes,
                        model.app.lean(model.settings),
                        Build.VERSION.SDK_INT,
                        hardwareAccelerated,
                    )
                    if (materialBlockMessage != null) {
                        item { SettingsBlockedHintItem(model, materialBlockMessage)(this) }
                    }
                    item { AppearanceInfoItem(model, materialBlockMessage, hardwareAccelerated) }
                    // Materials are laid out two per row. For example, five materials give rows
                    // [0,1], [2,3] and [4] with keys material-row:0 to material-row:2, and each
                    // row gets its index so it can pick its entries from materialFocus.
                    availableMaterials.chunked(2).forEachIndexed { index, row ->
                        item(key = "material-row:$index") {
                            MaterialPickerRow(row, index, model, materialFocus)
                        }
                    }
                    item { ShadowsToggleItem(model) }
                }
                "文字和字幕" -> {
                    item { with(UiLanguageItem(model, chooserState)) { item() } }
                    item(key = "font-size") {
                        // FontSizeList and FontChoiceItem get the same fontChoiceFocus requester,
                        // which ties the two items together through one focus target.
                        FontSizeList(settingsList, coroutine, motion, fontChoiceFocus, model)
                    }
                    item(key = "font-choice") {
                        FontChoiceItem(model, fontChoiceFocus, importingFontState, chooserState)
                    }
                    item { FontPreviewHint(this) }
                    item { with(FontUploadItem(fontTargetState, fontUploadState)) { Content() } }
                    item { with(SubtitleAppearanceItem(model, chooserState)) { Content() } }
                }
                "设备与诊断" -> {
                    item { DeviceInfo(this) }
                    item { DiagnosticsToggleItem(model)(this) }
                    // takeUnless turns a blank diagnostic into null, which skips let, so the text
                    // item is added only when there is something to show.
                    model.app.store.playbackDiagnostic().takeUnless { it.isBlank() }?.let { diagnostic ->
                        item { DiagnosticTextItem(diagnostic)(this) }
                    }
                    item { DisplayDiagnosticsRow(this) }
                }
                "UI" -> {
                    item { UiScaleItem(model) }
                    item { CornerChoiceItem(model, chooserState) }
                    item { with(OpacityTitleItem) { invoke() } }
                    item(key = "appearance-glass-opacity") { with(GlassOpacityItem) { invoke() } }
                    item { with(MainButtonTitleItem) { invoke() } }
                    // Handsets get the main-button chooser. Other devices get a notice in its
                    // place and, below, the focused-poster expansion toggle that handsets do not
                    // get.
                    if (handset) {
                        item { MainButtonChoiceItem(model, handset, chooserState) }
                    } else {
                        item { MobileNavigationUnavailable() }
                    }
                    item(key = "navigation-size") { NavigationSizeRow(this) }
                    item(key = "media-badges") { MediaBadgeToggleItem(model) }
                    item(key = "media-badge-size") { MediaBadgeSizeRow(this) }
                    if (!handset) {
                        item(key = "focused-poster-expansion") { with(ExpandFocusedPosterItem(model)) { item() } }
                    }
                    item { PlayButtonPreviewTitle(this) }
                    item { with(RetainRecentBackdropItem(model)) { item() } }
                    // Each background parameter gets a key from its id. The home section uses the
                    // same background: prefix with four other parameters, so ids must stay
                    // distinct within a section.
                    listOf(BackgroundMaskParameter.OVERALL, BackgroundMaskParameter.SETTINGS_OVERALL).forEach { parameter ->
                        item(key = "background:${parameter.id}") { SettingsBackgroundMaskItem(parameter)(this) }
                    }
                }
                "关于" -> {
                    item { SunnyAboutRow(this) }
                    item { AboutProjects(this) }
                    item { UpdateSection(this) }
                }
                "性能" -> {
                    item { RunDisplaySectionTitle(this) }
                    item { RunDisplayGroup(model, chooserState) }
                    item { with(LowLoadNoteItem) { invoke() } }
                    item { CacheTitle() }
                    item { HighQualityArtworkToggle(model) }
                    item { MotionSectionTitle(this) }
                    item { MotionGroup(model, chooserState) }
                    item { MotionSpeedCaption(this) }
                    item { PageTransitionStateText(model) }
                    item { ClearArtworkCacheAction(coroutine, model) }
                }
                "播放" -> {
                    item { PlaybackEngineSetting(model) }
                    item { SourceFallbackHint(this) }
                    item { PlayerOptionSetting(model, chooserState) }
                    item { DirectUrlField(directUrlState) }
                    item { DirectUrlPlayAction(context, model, directUrlState) }
                    item { AudioTitle() }
                    item { AudioSetting(model) }
                    item { Media3Hint(this) }
                }
                "首页" -> {
                    item { CarouselSectionTitle(this) }
                    item { with(BackdropToggleItem(model)) { Item() } }
                    // The hero source, interval and libraries items only exist while
                    // backdropEnabled is true. The toggle above them decides how many items
                    // follow.
                    if (model.settings.backdropEnabled) {
                        item { with(HeroSourceItem(model, heroFocus, chooserState)) { Item() } }
                        item { with(IntervalChoiceItem(model, chooserState)) { Item() } }
                        item { SettingsLibrariesItem(librariesExpandedState, model, motion)(this) }
                    }
                    item { SettingsResumeItem(model)(this) }
                    item { SettingsNextUpItem(model)(this) }
                    item { with(BannerBackgroundTitleItem) { invoke() } }
                    item { SettingsHeroBackdropItem(model)(this) }
                    listOf(
                        BackgroundMaskParameter.TOP_OPACITY,
                        BackgroundMaskParameter.TOP_WIDTH,
                        BackgroundMaskParameter.BOTTOM_OPACITY,
                        BackgroundMaskParameter.BOTTOM_WIDTH,
                    ).forEach { parameter ->
                        item(key = "background:${parameter.id}") { SettingsBackgroundMaskItem(parameter)(this) }
                    }
                }
                "图标主题" -> {
                    // The same isTwoColumnIconTheme flag that sets the list spacing is passed to
                    // both preview items, so their layout matches the spacing.
                    item(key = "icon-theme:comparison") {
                        with(IconThemeItem(model, isTwoColumnIconTheme)) { item() }
                    }
                    item { IconThemeGalleryItem() }
                    item(key = "icon-theme:player-preview") {
                        with(PlayerIconPreviewItem(model, isTwoColumnIconTheme)) { item() }
                    }
                }
                "已添加源" -> {
                    item { with(ConnectionNoteItem) { invoke() } }
                    // With no sources at all, the empty notice is shown and the reset action
                    // further down is left out.
                    if (model.sources.isEmpty()) {
                        item { NoSourcesText(this) }
                    }
                    // Non-IPTV sources are always listed. IPTV sources sit behind a collapsible
                    // header and are listed only while tvSourcesExpandedState is true. Both groups
                    // use the source: key prefix, which works because each profile falls in
                    // exactly one group.
                    val mediaSources = model.sources.filter { it.kind != SourceKind.IPTV }
                    mediaSources.forEach { profile ->
                        item(key = "source:${profile.id}") {
                            SavedSourceItem(profile, editingSourceState, removingState)(this)
                        }
                    }
                    val tvSources = model.sources.filter { it.kind == SourceKind.IPTV }
                    if (tvSources.isNotEmpty()) {
                        item {
                            ExpandableSectionHeader(tvSourcesExpandedState, tvSources)
                        }
                        if (tvSourcesExpandedState.value) {
                            tvSources.forEach { profile ->
                                item(key = "source:${profile.id}") {
                                    SavedSourceItem(profile, editingSourceState, removingState)(this)
                                }
                            }
                        }
                    }
                    // The reset action appears only when at least one source exists.
                    if (model.sources.isNotEmpty()) {
                        item { ResetSettings(resetConfirmState) }
                    }
                }
                "恢复默认" -> {
                    item {
                        RestoreGroupHint(this)
                    }
                    // The status item is shown only after the message state holds text. The
                    // RestoreAction items receive the same state holder.
                    if (appearanceRestoreMessageState.value.isNotEmpty()) {
                        item(key = "appearance:restore-status") {
                            RestoreStatus(appearanceRestoreMessageState)
                        }
                    }
                    // Each entry in AppearanceDefaults.groups is split into an id and a label and
                    // becomes one action, keyed by the id so actions keep their identity if the
                    // group list changes.
                    for ((id, label) in AppearanceDefaults.groups) {
                        item(key = "appearance:restore:$id") {
                            RestoreAction(id, model, appearanceRestoreMessageState, label)
                        }
                    }
                }
                "添加新源" -> {
                    // Every add-source option shares addingState, and most also share
                    // addingProfileState, so choosing one option updates the same holders the
                    // others read.
                    item { AddSourceHint(this) }
                    item { EmbyAddItem(addingProfileState, addingState)(this) }
                    item { with(JellyfinSourceItem(addingProfileState, addingState)) { Content() } }
                    item { SourceAddItem(addingProfileState, addingState) }
                    item { TvSourceAddItem(addingState)(this) }
                    item { SaveSource(addingState) }
                    item { DirectSourceOption(addingState) }
                }
            }
        }
    }
}
