/*
 * Renders the most recent playback error as a two-line text item inside a lazy list, styled with
 * the app's text colour.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.unit.sp

internal class DiagnosticTextItem(private val diagnostic: String) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: LazyItemScope) {
        // A fixed caption comes first, and the diagnostic string starts on the next line.
        SunnyText(
            "最近一次播放错误\n$diagnostic",
            color = SunnyColors.text,
            fontSize = 14.sp,
            lineHeight = 23.sp,
        )
    }
}
