/*
 * Puts MotionRows inside SettingsGroup and passes the model and the shared chooser through, so
 * tapping a row sets the key SettingsChooser reads.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun LazyItemScope.MotionGroup(model: AppModel, chooser: MutableState<String?>) {
    SettingsGroup {
        MotionRows(
            model = model,
            chooser = chooser,
        )
    }
}
