/*
 * Renders a small secondary-colored hint in the settings list saying the selected appearance
 * material is blocked, so the clear default is in use.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.AppearancePolicy
import io.github.dalranor.sunnytv.feature.AppModel

internal class SettingsBlockedHintItem(
    private val model: AppModel,
    private val blocked: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The text joins the material's display name from AppearancePolicy.spec, a full-width
        // colon and the caller-supplied blocked reason.
        SunnyText(
            "${AppearancePolicy.spec(model.settings.appearanceMaterial).name}：$blocked，当前使用清晰默认。",
            color = SunnyColors.secondary,
            fontSize = 12.sp,
        )
    }
}
