/*
 * Focus-properties callback for a subnav tile: only the first section's tile sends Left to the
 * category target, falling back to default focus search when none is set; sections must be
 * non-empty.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

private class SubnavFocusLeft(
    private val title: String,
    private val sections: List<String>,
    private val targets: SettingsFocusTargets?
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        if (title == sections.first()) {
            focusProperties.left = targets?.category ?: FocusRequester.Default
        }
    }
}
