/*
 * Wraps BackgroundMaskControl as a lazy list item, passing the given parameter through unchanged.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BackgroundMaskItem(
    private val parameter: BackgroundMaskParameter,
) {
    @Composable
    fun LazyItemScope.item() {
        BackgroundMaskControl(parameter)
    }
}
