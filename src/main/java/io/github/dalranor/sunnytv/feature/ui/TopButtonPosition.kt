/*
 * Renders a fixed, secondary-colored 14 sp label stating that the main button sits at the top on
 * TV; the label offers no choice.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object TopButtonPosition {
@Composable
    operator fun invoke(item: LazyItemScope) {
        SunnyText(
            text = "主按钮位置 · 顶部（TV）",
            color = SunnyColors.secondary,
            fontSize = 14.sp,
        )
    }
}
