/*
 * Holds the settings screen's focus requesters; category and section stay null until assigned.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.focus.FocusRequester

internal class SettingsFocusTargets {
    var category: FocusRequester? = null
    var section: FocusRequester? = null
    /**
     * Keyed by category name, so a duplicate name keeps only one requester.
     */
    val categories: Map<String, FocusRequester> = settingsCategories.associate { (category, _) -> category to FocusRequester() }
    val content = FocusRequester()

}
