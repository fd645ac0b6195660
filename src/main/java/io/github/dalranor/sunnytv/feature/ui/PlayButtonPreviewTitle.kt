/*
 * Lazy-list heading for the play button preview, drawn in 15sp semibold SunnyColors.text with a
 * 20sp line height.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val PlayButtonPreviewTitle: @Composable LazyItemScope.() -> Unit = { SunnyText("播放按钮预览", color = SunnyColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp) }
