/*
 * Draws the category chooser as a 264 dp wide panel whose height is capped at 560 dp and which
 * holds the SettingsCategories list. Both callbacks handed to SettingsCategories report the chosen
 * category upward first and then set menuOpen to false, so the menu closes whichever of the two is
 * invoked.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsCategoryPanel(
    category: String,
    onCategory: (String) -> Unit,
    menuOpen: MutableState<Boolean>
) {
    Box(
        Modifier
            .width(264.dp)
            .heightIn(max = 560.dp)
            .choicePanel(18.dp)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Picking a category also closes the category menu
        SettingsCategories(category, {
            onCategory(it)
            menuOpen.value = false
        }, {
            onCategory(it)
            menuOpen.value = false
        })
    }
}
