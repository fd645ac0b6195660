package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun LazyItemScope.SettingsScreenItem52(model: AppModel, chooser: MutableState<String?>) {
    SettingsGroup {
        SettingsGroupContent52(
            model = model,
            chooser = chooser,
        )
    }
}
