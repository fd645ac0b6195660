package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope

/** 把 Shared Element 作用域与源页布局身份聚合为单一参数。 */
@OptIn(ExperimentalSharedTransitionApi::class)
internal class SharedMediaPage(
    val scope: SharedTransitionScope,
    val visibility: AnimatedVisibilityScope,
    val navigation: SharedMediaNavigation,
    val page: String,
    val duration: Int,
    val returningFocusId: String?,
    val observer: ((SharedTransitionFrame) -> Unit)?,
    val previewOrigin: SharedMediaOrigin?,
    val returnOrigin: SharedMediaOrigin?,
)
