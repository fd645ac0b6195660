/*
 * Waits minutes × 60,000 ms (30 gives 1,800,000 ms), then finishes.
 */
package io.github.dalranor.sunnytv.feature.player

import kotlinx.coroutines.delay

/**
 * 睡眠定时：等待指定分钟数后关闭播放器。
 */
internal suspend fun PlayerActivity.runSleepTimer(minutes: Int) {
    delay(minutes * 60_000L)
    finish()
}
