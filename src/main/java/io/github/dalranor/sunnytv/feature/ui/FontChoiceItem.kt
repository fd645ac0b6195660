/*
 * Renders the settings row for the interface font. While a font import is running it shows a fixed
 * placeholder, and otherwise the label built from the saved font choice and custom font name.
 * Clicking writes "font" into the shared chooser state.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun LazyItemScope.FontChoiceItem(
    model: AppModel,
    fontChoiceFocus: FocusRequester,
    importingFont: MutableState<Boolean>,
    chooser: MutableState<String?>,
) {
    // The placeholder takes priority over the saved choice, so the row never shows the old font
    // while importingFont is true.
    val fontValue = if (importingFont.value) "正在导入…"
    else fontChoiceLabel(model.settings.fontChoice, model.settings.customFontName)
    // Attaching fontChoiceFocus lets other code move focus onto this row.
    SettingChoiceRow(
        title = "界面字体",
        value = fontValue,
        modifier = Modifier.focusRequester(fontChoiceFocus),
        onClick = { chooser.value = "font" },
    )
}
