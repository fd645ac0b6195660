/*
 * Lazy-list caption in 12sp secondary text explaining the motion speeds: 0.5x gentler, 1x
 * standard, 2x faster.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val MotionSpeedCaption: @Composable LazyItemScope.() -> Unit = { SunnyText("0.5x 更舒缓 · 1x 标准 · 2x 更快", color = SunnyColors.secondary, fontSize = 12.sp) }
