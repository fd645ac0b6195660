/*
 * Adapts enterCategory to a one-argument callback, passing each category along with the captured
 * callback, scope and focus targets.
 */
package io.github.dalranor.sunnytv.feature.ui

import kotlinx.coroutines.CoroutineScope

private class CategoryEnterer(
    private val onCategory: (String) -> Unit,
    private val scope: CoroutineScope,
    private val targets: SettingsFocusTargets?
) : (String) -> Unit {
    override fun invoke(category: String) {
        enterCategory(onCategory, scope, targets, category)
    }
}
