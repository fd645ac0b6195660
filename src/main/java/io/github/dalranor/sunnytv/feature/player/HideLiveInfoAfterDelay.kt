/*
 * For live requests, hides the live info after 4.5 s while liveDigits is empty.
 */
package io.github.dalranor.sunnytv.feature.player

import kotlinx.coroutines.delay

internal suspend fun PlayerActivity.hideLiveInfoAfterDelay() {
    if (request.isLive && liveInfo && liveDigits.isEmpty()) { delay(4_500); liveInfo = false }
}
