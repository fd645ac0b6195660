/*
 * Renders one settings list entry by handing its stored background mask parameter straight to the
 * shared mask control.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SettingsBackgroundMaskItem(
    private val parameter: BackgroundMaskParameter,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        BackgroundMaskControl(parameter)
    }
}
