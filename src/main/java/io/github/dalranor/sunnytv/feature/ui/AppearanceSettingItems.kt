/*
 * Settings items for the app's appearance. Each change is saved through AppModel.saveSettings as a
 * copy of the current settings with one field changed. The custom colour dialog and the Monet
 * pickers are shown from caller-owned state, which these items set and clear.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.AppearanceColor
import io.github.dalranor.sunnytv.core.model.AppearanceColors
import io.github.dalranor.sunnytv.core.model.MonetPolicy
import io.github.dalranor.sunnytv.feature.AppModel

/** Light or dark appearance. */
@Composable
internal fun AppearanceModeItem(model: AppModel) {
    ToggleRow("深色模式", "关闭后使用浅色外观", model.settings.darkTheme) {
        // Flips dark mode on the settings read at click time; all other fields are kept.
        model.saveSettings(model.settings.copy(darkTheme = !model.settings.darkTheme))
    }
}

/**
 * The theme colours with a custom colour after them; choosing the custom point opens the colour
 * dialog, whose colour is saved as the custom theme colour.
 */
@Composable
internal fun ThemeColorPickerItem(
    colors: List<AppearanceColor>,
    current: AppearanceColor,
    model: AppModel,
    customColorOpen: MutableState<Boolean>,
) {
    val settings = model.settings
    // The custom point is built from the saved custom colour and appended only when colors lacks
    // one, so it is not listed twice and sits last.
    val choices = if (colors.any { it.id == "custom" }) colors else colors + AppearanceColors.custom(settings.customThemeColor)
    // Choosing custom only opens the dialog; appearanceColor stays unchanged until the dialog
    // confirms.
    CompactColorPicker(choices, current, settings.darkTheme) { color ->
        if (color.id == "custom") customColorOpen.value = true
        else model.saveSettings(settings.copy(appearanceColor = color.id))
    }
    if (customColorOpen.value) {
        // Confirm re-reads model.settings instead of the snapshot taken above, then saves both the
        // custom id and the new colour; dismissing closes without saving.
        CustomColorDialog(settings.customThemeColor, { customColorOpen.value = false }) { color ->
            model.saveSettings(model.settings.copy(appearanceColor = "custom", customThemeColor = color))
            customColorOpen.value = false
        }
    }
}

/** The pickers the Monet rows open through the settings chooser ("monet-source", "monet-style"). */
@Composable
internal fun MonetChooser(model: AppModel, chooser: MutableState<String?>) {
    val settings = model.settings
    val close = { chooser.value = null }
    // Any other chooser value, including null, shows no dialog.
    when (chooser.value) {
        "monet-source" -> ChoiceDialog("取色来源", MonetPolicy.sources, MonetPolicy.source(settings.monetSource), close) {
            // The pick is saved before close resets the chooser to null.
            model.saveSettings(settings.copy(monetSource = it)); close()
        }
        "monet-style" -> ChoiceDialog("色彩倾向", MonetPolicy.styles, MonetPolicy.style(settings.monetStyle), close) {
            model.saveSettings(settings.copy(monetStyle = it)); close()
        }
    }
}

/** The app's icons with their names, drawn in the current icon theme. */
@Composable
internal fun IconThemeGalleryItem() {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        iconThemeGallery.forEach { (icon, label) ->
            Column(Modifier.width(64.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                LineIcon(icon, SunnyColors.text, Modifier.size(26.dp))
                // Labels are held to one line within the 64dp column.
                SunnyText(label, color = SunnyColors.secondary, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}
