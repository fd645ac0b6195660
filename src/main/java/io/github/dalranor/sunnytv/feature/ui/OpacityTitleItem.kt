/*
 * Renders the opacity section heading as a single lazy list item.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object OpacityTitleItem {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionTitle("透明度")
    }
}
