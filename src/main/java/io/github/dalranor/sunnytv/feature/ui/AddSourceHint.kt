/*
 * Lazy-list hint, in 13sp secondary text, to connect your own media server or add a TV channel
 * list.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val AddSourceHint: @Composable LazyItemScope.() -> Unit = { SunnyText("连接自己的媒体服务，或添加 TV 频道列表。", color = SunnyColors.secondary, fontSize = 13.sp) }
