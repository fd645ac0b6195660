/*
 * Renders a single secondary-colored 15 sp hint saying display sources can be switched here after
 * a media service is added.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object AddMediaHint {
@Composable
    operator fun invoke(item: LazyItemScope) {
        SunnyText(
            text = "添加媒体服务后，可在这里切换显示来源。",
            color = SunnyColors.secondary,
            fontSize = 15.sp,
        )
    }
}
