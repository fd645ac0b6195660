package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Wraps AboutProjectLinks in the invoke(LazyItemScope) shape the other entries share.
 */
internal object AboutProjects {
@Composable
    operator fun invoke(item: LazyItemScope) {
        AboutProjectLinks()
    }
}
