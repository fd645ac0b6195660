/*
 * Hides the controls after 6 s if playing with no panel, error or gesture.
 */
package io.github.dalranor.sunnytv.feature.player

import kotlinx.coroutines.delay

internal suspend fun PlayerActivity.hideControlsWhenIdle() { if (playing && panel.isEmpty() && error.isEmpty() && !gestureActive) { delay(6_000); controls = false } }
