/*
 * Lazy list item showing the glass opacity control, configured by the glass settings of the
 * current appearance's material.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.dalranor.sunnytv.core.model.AppearancePolicy

internal object GlassOpacityItem {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading the composition local makes this item recompose when the provided appearance
        // changes.
        val appearance = LocalNativeAppearance.current

        val appearanceSpec = AppearancePolicy.spec(appearance.material)

        GlassOpacityControl(appearanceSpec.glass)
    }
}
