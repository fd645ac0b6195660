/*
 * Renders the section heading for the run and display settings through the shared SectionTitle
 * composable.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object RunDisplaySectionTitle {
@Composable
    operator fun invoke(item: LazyItemScope) {
        SectionTitle("运行与显示")
    }
}
