/*
 * Suspends while it moves the home page list, with the hero index fixed at 1.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun moveHomePageToHero(
    list: LazyListState,
    heroExtentPx: Float,
    motion: MotionTokens,
) = moveHomePage(list, heroIndex = 1, heroExtentPx = heroExtentPx, motion = motion)
