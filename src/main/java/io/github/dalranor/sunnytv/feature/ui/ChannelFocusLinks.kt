/*
 * Sets focus exits for one channel tile so that leaving the grid's edge reaches a group or source
 * control, except while searching.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class ChannelFocusLinks(
    private val handset: Boolean,
    private val index: Int,
    private val columns: Int,
    private val groupFocus: Map<String, FocusRequester>,
    private val sourceFocus: FocusRequester,
    private val searching: MutableState<Boolean>,
    private val group: MutableState<String>,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // Falls back to the "" group entry when the selected group has no requester.
        if (!searching.value && !handset && index % columns == 0) {
            focusProperties.left = groupFocus[group.value] ?: groupFocus.getValue("")
        }
        // Top-row tiles go up to the group control on a handset, else to sourceFocus.
        if (index < columns && !searching.value) {
            focusProperties.up = if (handset) {
                groupFocus[group.value] ?: groupFocus.getValue("")
            } else {
                sourceFocus
            }
        }
    }
}
