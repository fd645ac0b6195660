/*
 * Jumps the home list back to its first item and, outside compact mode, snaps the stage animation
 * to 0 without animating.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun resetHomeStage(
    list: LazyListState,
    compact: Boolean,
    homeStage: Animatable<Float, AnimationVector1D>
) {
    list.scrollToItem(0)
    if (!compact) homeStage.snapTo(0f)
}
