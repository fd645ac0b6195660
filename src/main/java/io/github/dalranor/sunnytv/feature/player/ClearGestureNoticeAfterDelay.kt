/*
 * After 1.2 s, blanks a shown gesture notice unless a gesture is active.
 */
package io.github.dalranor.sunnytv.feature.player

import kotlinx.coroutines.delay

internal suspend fun PlayerActivity.clearGestureNoticeAfterDelay() { if (!gestureActive && gestureNotice.isNotBlank()) { delay(1_200); gestureNotice = "" } }
