/*
 * Places the UpdateSettings composable from the update feature as one entry in a lazy list.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.dalranor.sunnytv.feature.update.UpdateSettings

internal object UpdateSection {
@Composable
    operator fun invoke(item: LazyItemScope) {
        UpdateSettings()
    }
}
