package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import io.github.dalranor.sunnytv.core.model.AppearanceColor
import io.github.dalranor.sunnytv.core.model.AppearanceMaterial
import io.github.dalranor.sunnytv.feature.AppModel

// Settings items whose bodies belong to parts built by later issues (appearance, ambilight,
// updates). Until each is joined to its body (named below) it shows nothing, and so do
// the sections made only of them. Joining one means pointing its call in SettingsSectionContent
// at the body and deleting it here.

/** Ambilight sections: AmbilightSettings(kind = section). */
@Composable internal fun StorageNotice(section: String) = Unit

/** Colours and materials (AppearancePicker, ThemeSwitch, Monet*, Material* items). */
@Composable internal fun AppearanceModeSetting(model: AppModel) = Unit
@Composable internal fun ThemeColorPicker(colors: List<AppearanceColor>, current: AppearanceColor, model: AppModel, customColorOpen: MutableState<Boolean>) = Unit
/** MonetEnabledToggleItem. */
@Composable internal fun MonetToggle(model: AppModel) = Unit
/** MonetSourceChoiceItem (chooser "monet-source"). */
@Composable internal fun MonetSeedSourceSetting(model: AppModel, chooser: MutableState<String?>) = Unit
/** MonetStyleChoiceItem (chooser "monet-style"). */
@Composable internal fun MonetColorModeSetting(model: AppModel, chooser: MutableState<String?>) = Unit
/** MonetMaskToggleItem. */
@Composable internal fun MonetMaskColorSetting(model: AppModel) = Unit
/** SettingsMonetTonesItem. */
@Composable internal fun MonetBalanceSetting(model: AppModel) = Unit
/** SettingsHighPerfToggleItem. */
@Composable internal fun HighPerformanceThemeToggle(model: AppModel) = Unit
/** SettingsBlockedHintItem. */
@Composable internal fun MaterialBlockedNotice(model: AppModel, blocked: String) = Unit
/** AppearanceInfoItem. */
@Composable internal fun AppearanceMaterialHeader(blocked: String?, model: AppModel, hardwareAccelerated: Boolean) = Unit
/** MaterialPickerRow. */
@Composable internal fun AppearanceMaterialRow(row: List<AppearanceMaterial>, index: Int, focus: List<FocusRequester>, model: AppModel) = Unit
/** ShadowsToggleItem. */
@Composable internal fun AppearanceMaterialHint(model: AppModel) = Unit

/** Icon themes (IconThemePicker: IconThemeItem, PlayerIconPreviewItem). */
@Composable internal fun ComparisonTheme(model: AppModel, comfortable: Boolean) = Unit
@Composable internal fun IconThemeFlow() = Unit
@Composable internal fun AppearancePlayerPreview(model: AppModel, comfortable: Boolean) = Unit

/** Background masks and the media badge size, previewed live (BackgroundMaskControl, MediaBadgeSizeControl). */
@Composable internal fun BackgroundMaskSection(parameter: BackgroundMaskParameter) = Unit
/** SettingsScreenItemLambda11 (MediaBadgeSizeControl). */
@Composable internal fun MediaBadgeLimit() = Unit

/** Updates: UpdateSection. */
@Composable internal fun AboutExplanation() = Unit
