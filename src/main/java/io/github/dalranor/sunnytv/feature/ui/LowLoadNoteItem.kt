/*
 * Lazy list item with a 12 sp secondary-color note on low-load mode, interface resolution versus
 * video quality, and cache and concurrency limits taking effect after restart.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object LowLoadNoteItem {
    @Composable
    operator fun LazyItemScope.invoke() {
        SunnyText(
            "低负载模式减少图片与阴影开销；界面分辨率不改变视频清晰度或电视全局设置。原生 4K 的界面像素量约为 1080p 的 4 倍。缓存使用设备内部存储，网络并发与缓存上限重启后生效。",
            color = SunnyColors.secondary,
            fontSize = 12.sp,
            lineHeight = 19.sp
        )
    }
}
