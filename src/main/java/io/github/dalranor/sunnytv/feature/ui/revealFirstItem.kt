/*
 * Suspends while it reveals item 0, passing the navigation inset as a float offset.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun revealFirstItem(
    list: LazyListState,
    motion: MotionTokens,
    navigationInset: Int,
) = list.revealItem(0, motion, navigationInset.toFloat())
