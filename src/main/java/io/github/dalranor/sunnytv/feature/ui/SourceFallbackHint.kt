/*
 * Explains at 12 sp that STRM addresses play directly from the TV and fall back once through the
 * Emby server on errors like 403 or 409, and that a switch forces reads through the server.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object SourceFallbackHint {
@Composable
    operator fun invoke(item: LazyItemScope) {
        SunnyText(
            text = "默认由电视直连 STRM 里的地址。电视连不上时（第三方源超时、来源返回 409/403 等），SunnyTV 会自动改用 Emby 服务端读取一次；开启上面的开关则一律走服务端，适合只认服务器、不认电视的来源。",
            color = SunnyColors.secondary,
            fontSize = 12.sp,
            lineHeight = 19.sp,
        )
    }
}
