/*
 * Lazy-list item explaining, in 13sp secondary text, that home, library, search and carousel
 * follow the currently selected source.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val ActiveSourceNote: @Composable LazyItemScope.() -> Unit = { SunnyText(text = "首页、媒体库、搜索和轮播跟随当前选择。其它来源保留登录和缓存。", color = SunnyColors.secondary, fontSize = 13.sp, lineHeight = 21.sp) }
