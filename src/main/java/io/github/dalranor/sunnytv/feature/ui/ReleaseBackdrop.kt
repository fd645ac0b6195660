/*
 * Pauses backdrop capture while active; once inactive, waits the shelf settle time and resumes
 * capture unless a focus move is still running.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun releaseBackdrop(
    glassBackdrop: GlassBackdrop,
    navigation: HomeFocusNavigator,
    shelfSettleTime: State<Long>,
    active: Boolean
) {
    if (active) {
        glassBackdrop.tvCapturePaused = true
        return
    }
    if (!glassBackdrop.tvCapturePaused) return
    delay(shelfSettleTime.value)
    if (!navigation.moving) glassBackdrop.tvCapturePaused = false
}
