package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Static font hint in three lines split by \n; 25sp line height over 16sp text adds 9sp spacing.
 */
internal object FontPreviewHint {
@Composable
    operator fun invoke(item: LazyItemScope) {
        SunnyText(
            text = "界面与字幕都可选系统默认字体，或用「用户自定义上传」导入自己的字体文件。\n支持 TTF / OTF / TTC，可从本地存储或 U 盘导入，文件只保存在本机。\n字体预览：让好内容回到大屏 · SunnyTV 0123456789",
            color = SunnyColors.text,
            fontSize = 16.sp,
            lineHeight = 25.sp,
        )
    }
}
