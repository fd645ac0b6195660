/*
 * Shows a small caption in the secondary color that describes the page transition state.
 * PageTransitionPolicy builds the text from the settings together with what model.app.lean returns
 * for them, and a test tag identifies the caption.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.PageTransitionPolicy
import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun LazyItemScope.PageTransitionStateText(model: AppModel) {
    SunnyText(
        text = PageTransitionPolicy.description(
            model.settings,
            model.app.lean(model.settings),
        ),
        modifier = Modifier.testTag("settings:page-transition-state"),
        color = SunnyColors.secondary,
        fontSize = 12.sp,
        lineHeight = 19.sp,
    )
}
