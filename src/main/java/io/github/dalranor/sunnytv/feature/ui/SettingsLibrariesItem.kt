/*
 * Builds the settings entry that picks which media libraries feed the hero rotation. It has a
 * toggle for using all libraries, a row that opens or closes the per-library picker, and the
 * animated picker itself. The shared librariesExpanded state is read by the row label and the
 * animation. It is written by the toggle, the row and the focus listener on the group.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.feature.AppModel

internal class SettingsLibrariesItem(
    private val librariesExpanded: MutableState<Boolean>,
    private val model: AppModel,
    private val tokens: MotionTokens,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        Column(
            // Collapse the library list once focus leaves this group
            modifier = Modifier.onFocusChanged { focus ->
                if (!focus.hasFocus) librariesExpanded.value = false
            }.focusGroup(),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            ToggleRow(
                title = "使用全部媒体库",
                summary = "关闭后，勾选参与随机轮播的媒体库",
                checked = model.heroUsesAllLibraries(),
            ) {
                // Reads the mode before flipping it. If it was "all libraries", the toggle turns
                // it off, so the picker is opened at once for ticking libraries. Turning all
                // libraries back on leaves the picker's open state unchanged.
                val allLibraries = model.heroUsesAllLibraries()
                model.setHeroAllLibraries(!allLibraries)
                if (allLibraries) librariesExpanded.value = true
            }
            SettingChoiceRow(
                title = "参与轮播的媒体库",
                value = if (librariesExpanded.value) "收起  ⌃" else "展开  ⌄",
            ) {
                librariesExpanded.value = !librariesExpanded.value
            }
            // Opening and closing both use the shared spring for the height change and the shared
            // fade for opacity.
            AnimatedVisibility(
                visible = librariesExpanded.value,
                enter = expandVertically(tokens.spring()) + fadeIn(tokens.fade()),
                exit = shrinkVertically(tokens.spring()) + fadeOut(tokens.fade()),
                content = { with(LibrarySelectionContent(model)) { Content() } },
            )
        }
    }
}
