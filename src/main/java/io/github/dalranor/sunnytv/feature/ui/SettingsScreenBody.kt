/*
 * Lays out the body of the settings screen: picks the sub-section labels for the current category,
 * shows them as a subnavigation row whose choice is written back to the caller's per-category
 * state, and renders the chosen section through Content below it. The rows area registers a
 * FocusRequester with the navigation bridge while it is composed, and sends Up focus exits to the
 * section target from LocalSettingsFocusTargets. Its measured width picks the layout: at 760 dp or
 * more a titled two-pane Row, otherwise one LazyColumn driven by settingsList. The remaining state
 * is owned by the caller and handed straight through to Content.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.AppearanceColor
import io.github.dalranor.sunnytv.core.model.AppearanceMaterial
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.feature.AppModel
import kotlinx.coroutines.CoroutineScope

/**
 * Most parameters are forwarded unchanged to Content. Only categoryState, the three section states
 * and settingsList are also read or written here.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
internal fun SettingsScreenBody(
    categoryState: MutableState<String>,
    sourceSectionState: MutableState<String>,
    appearanceSectionState: MutableState<String>,
    lightSectionState: MutableState<String>,
    settingsList: LazyListState,
    model: AppModel,
    tvSourcesExpanded: MutableState<Boolean>,
    themeColors: List<AppearanceColor>,
    currentColor: AppearanceColor,
    hardwareAccelerated: Boolean,
    availableMaterials: List<AppearanceMaterial>,
    materialFocus: List<FocusRequester>,
    handset: Boolean,
    coroutine: CoroutineScope,
    motion: MotionTokens,
    appearanceRestoreMessage: MutableState<String>,
    context: Context,
    addingProfile: MutableState<EmbyProfile?>,
    adding: MutableState<SourceKind?>,
    editingSource: MutableState<SourceConfig?>,
    removing: MutableState<SourceConfig?>,
    resetConfirm: MutableState<Boolean>,
    customColorOpen: MutableState<Boolean>,
    chooser: MutableState<String?>,
    fontChoiceFocus: FocusRequester,
    importingFont: MutableState<Boolean>,
    fontTarget: MutableState<String>,
    fontUpload: MutableState<Boolean>,
    heroFocus: FocusRequester,
    librariesExpanded: MutableState<Boolean>,
    directUrl: MutableState<String>
) {
    // category is only read, while the three section delegates are vars, so assignments below go
    // into the caller's MutableState and trigger recomposition of everything reading it.
    val category by categoryState
    var sourceSection by sourceSectionState
    var appearanceSection by appearanceSectionState
    var lightSection by lightSectionState
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The labels double as section keys: the chip clicked becomes the section state and is
        // passed to Content as selected. A category with no entry here gets an empty list, which
        // hides the subnavigation row entirely.
        val items = when (category) {
            "灯带设置" -> listOf("连接与设备", "画面同步", "颜色与亮度", "布局校准", "运行状态")
            "媒体来源" -> listOf("添加新源", "已添加源", "当前显示来源")
            "外观" -> listOf("颜色和质感", "UI", "首页", "图标主题", "文字和字幕", "恢复默认")
            else -> emptyList()
        }
        // Categories with sub-sections show the selected section; others show the category itself
        val selected = when (category) {
            "媒体来源" -> sourceSection
            "外观" -> appearanceSection
            "灯带设置" -> lightSection
            else -> category
        }
        // The callback receives the clicked label. For example, clicking "已添加源" while category is
        // "媒体来源" sets sourceSection, and the next recomposition makes it the selected value.
        // Categories with no branch never reach this callback, since their item list is empty.
        if (items.isNotEmpty()) SettingsSubnavigation(items, selected) {
            when (category) {
                "媒体来源" -> sourceSection = it
                "外观" -> appearanceSection = it
                "灯带设置" -> lightSection = it
            }
        }
        // The rows below the sub-navigation are one focus group, which down from a section chip
        // enters at its top-left row (NavigationBridge.focusSettingsRows).
        val rows = remember { FocusRequester() }
        // bridge is nullable, so without a provided NavigationBridge the registration below does
        // nothing.
        val bridge = LocalNavigationBridge.current
        // Keyed on bridge and rows: if either changes, the old registration is disposed and the
        // new requester is stored.
        DisposableEffect(bridge, rows) {
            bridge?.settingsRows = rows
            // The identity check clears the slot only while it still holds this requester, so a
            // requester registered by another composition in the meantime is not wiped.
            onDispose { if (bridge?.settingsRows === rows) bridge.settingsRows = null }
        }
        // BoxWithConstraints exposes maxWidth for the layout choice; weight(1f) gives it the
        // height left after the sub-navigation row. Up out of the rows goes to the selected chip.
        val targets = LocalSettingsFocusTargets.current
        // weight(1f) is what makes the inner fillMaxSize and weighted column bounded. Without it,
        // the scrolling column could not get a finite height.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().focusRequester(rows).focusProperties {
            // Up leaves to the selected chip when focus targets are provided, and falls back to
            // Default when they are not. Every other direction uses Default, so normal traversal
            // handles it.
            exit = { if (it == FocusDirection.Up) targets?.section ?: FocusRequester.Default else FocusRequester.Default }
        }.focusGroup()) {
            // maxWidth is the box's measured width. For example, 800 dp takes this two-pane
            // branch, while 700 dp takes the LazyColumn branch.
            if (maxWidth >= 760.dp) Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(LunaSpacing.Large)
            ) {
                // The fixed 320 dp left pane shows the selected label as a title above its own
                // scrolling content.
                Column(Modifier.width(320.dp)) {
                    Text(
                        selected,
                        fontFamily = MaterialTheme.typography.titleLarge.fontFamily,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 22.sp,
                        lineHeight = 28.sp,
                        color = LunaPalette.CyberText
                    )
                    Spacer(Modifier.height(LunaSpacing.Small))
                    // weight(1f) gives this column the height left under the title and spacer, so
                    // verticalScroll has a bounded viewport.
                    Column(
                        Modifier.fillMaxWidth().weight(1f).verticalScroll(remember {
                            // A remembered ScrollState starting at 0 keeps the left pane's scroll
                            // position across recompositions. It is separate from settingsList,
                            // which only drives the narrow layout.
                            ScrollState(
                                0
                            )
                        }),
                        verticalArrangement = Arrangement.spacedBy(LunaSpacing.Medium)
                    ) {
                        // wide = true tells Content it is laid out in the two-pane form.
                        Content(
                            model,
                            categoryState,
                            selected,
                            settingsList,
                            wide = true,
                            tvSourcesExpanded,
                            themeColors,
                            currentColor,
                            hardwareAccelerated,
                            availableMaterials,
                            materialFocus,
                            handset,
                            coroutine,
                            motion,
                            appearanceRestoreMessage,
                            context,
                            addingProfile,
                            adding,
                            editingSource,
                            removing,
                            resetConfirm,
                            customColorOpen,
                            chooser,
                            fontChoiceFocus,
                            importingFont,
                            fontTarget,
                            fontUpload,
                            heroFocus,
                            librariesExpanded,
                            directUrl
                        )
                    }
                }
                // The divider separates the left pane from the content placed after it in the Row.
                VerticalDivider(color = LunaPalette.Border)
                // This Content is placed directly in the Row, outside the left pane's scroll
                // container, and also receives wide = true.
                Content(
                    model,
                    categoryState,
                    selected,
                    settingsList,
                    wide = true,
                    tvSourcesExpanded,
                    themeColors,
                    currentColor,
                    hardwareAccelerated,
                    availableMaterials,
                    materialFocus,
                    handset,
                    coroutine,
                    motion,
                    appearanceRestoreMessage,
                    context,
                    addingProfile,
                    adding,
                    editingSource,
                    removing,
                    resetConfirm,
                    customColorOpen,
                    chooser,
                    fontChoiceFocus,
                    importingFont,
                    fontTarget,
                    fontUpload,
                    heroFocus,
                    librariesExpanded,
                    directUrl
                )
            }
            else LazyColumn(
                Modifier.fillMaxSize(), state = settingsList,
                verticalArrangement = Arrangement.spacedBy(LunaSpacing.Medium)
            ) {
                // All content sits in a single lazy item, so settingsList scrolls within that one
                // item by offset rather than moving between item indices.
                item {
                    // wide = false tells Content it is in the single-column form used below 760
                    // dp.
                    Content(
                        model,
                        categoryState,
                        selected,
                        settingsList,
                        wide = false,
                        tvSourcesExpanded,
                        themeColors,
                        currentColor,
                        hardwareAccelerated,
                        availableMaterials,
                        materialFocus,
                        handset,
                        coroutine,
                        motion,
                        appearanceRestoreMessage,
                        context,
                        addingProfile,
                        adding,
                        editingSource,
                        removing,
                        resetConfirm,
                        customColorOpen,
                        chooser,
                        fontChoiceFocus,
                        importingFont,
                        fontTarget,
                        fontUpload,
                        heroFocus,
                        librariesExpanded,
                        directUrl
                    )
                }
            }
        }
    }
}
