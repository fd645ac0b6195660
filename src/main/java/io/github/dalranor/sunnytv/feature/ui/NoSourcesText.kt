/*
 * Lazy-list item stating, in 15sp secondary text, that no media source has been added yet.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val NoSourcesText: @Composable LazyItemScope.() -> Unit = { SunnyText("还没有添加媒体来源", color = SunnyColors.secondary, fontSize = 15.sp) }
