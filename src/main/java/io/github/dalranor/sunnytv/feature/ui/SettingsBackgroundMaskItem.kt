package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item that only renders BackgroundMaskControl for the parameter chosen by the caller.
 */
private class SettingsBackgroundMaskItem(
    private val parameter: BackgroundMaskParameter,
) :
    @Composable
    (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        BackgroundMaskControl(parameter)
    }
}
