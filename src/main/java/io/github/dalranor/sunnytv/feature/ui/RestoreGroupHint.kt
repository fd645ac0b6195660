/*
 * Renders a short 13 sp hint asking the user to pick which groups to restore, noting that the
 * setting is saved immediately.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object RestoreGroupHint {
@Composable
    operator fun invoke(item: LazyItemScope) {
        SunnyText(
            text = "选择要恢复的分组，设置会立即保存。",
            color = SunnyColors.secondary,
            fontSize = 13.sp,
        )
    }
}
