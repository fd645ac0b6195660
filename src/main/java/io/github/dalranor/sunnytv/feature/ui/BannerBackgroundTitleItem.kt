/*
 * Renders the banner background section heading as one lazy list item, using the shared section
 * title style.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object BannerBackgroundTitleItem {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionTitle("Banner 背景")
    }
}
