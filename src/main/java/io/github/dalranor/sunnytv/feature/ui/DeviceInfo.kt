/*
 * Renders a multi-line device summary read from android.os.Build (manufacturer, model, Android
 * release, API level and ABIs), plus the app version and a note on logging privacy.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.os.Build
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object DeviceInfo {
@Composable
    operator fun invoke(item: LazyItemScope) {
        // The ABIs are joined with joinToString's default comma-and-space separator, for example
        // arm64-v8a, armeabi-v7a.
        SunnyText(
            text = "设备：${Build.MANUFACTURER} ${Build.MODEL}\n" +
                "Android：${Build.VERSION.RELEASE} · API ${Build.VERSION.SDK_INT}\n" +
                "ABI：${Build.SUPPORTED_ABIS.joinToString()}\n" +
                "应用：${appVersionLabel()}\n" +
                "网络日志不包含 Token、Cookie 或完整媒体地址。",
            color = SunnyColors.secondary,
            fontSize = 14.sp,
            lineHeight = 25.sp,
        )
    }
}
