/*
 * Settings row that shows the label for the current UI language. Clicking it changes no setting
 * and only writes "language" into the shared chooser state.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.github.dalranor.sunnytv.core.model.UiLanguage
import io.github.dalranor.sunnytv.feature.AppModel

internal class UiLanguageItem(
    private val model: AppModel,
    private val chooser: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.item() {
        SettingChoiceRow(
            title = "界面语言",
            value = UiLanguage.label(model.settings.uiLanguage),
            onClick = { chooser.value = "language" },
        )
    }
}
