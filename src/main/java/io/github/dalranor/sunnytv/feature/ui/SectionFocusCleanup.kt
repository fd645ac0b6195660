package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

private class SectionFocusCleanup(
    private val targets: SettingsFocusTargets?,
    private val entry: FocusRequester
) : DisposableEffectResult {
    // Only drops the section target if it is still this entry's requester
    override fun dispose() {
        // Another entry may have taken over section since; clearing it then would drop that
        // target.
        if (targets?.section == entry) targets?.section = null
    }
}
