package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusGuideRequest(
    showSetup: Boolean,
    guideFocus: FocusRequester,
) {
    if (showSetup) {
        // Wait for the next frame before requesting focus.
        withFrameNanos {}
        // Waiting one frame lets the guide composed by then accept the focus request.
        guideFocus.requestFocus()
    }
}
