/*
 * Lazy list item showing a small secondary-color note that connections are managed together and
 * credentials stay encrypted on this device.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ConnectionNoteItem {
    @Composable
    operator fun LazyItemScope.invoke() {
        SunnyText(
            "所有连接集中管理 · 凭据仅在本机加密保存",
            color = SunnyColors.secondary,
            fontSize = 13.sp
        )
    }
}
