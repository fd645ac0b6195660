/*
 * Keeps per-id timestamps of the latest successful and latest attempted refresh so due() can
 * throttle fetches. Callers record attempted() before fetching and succeeded() after, which clears
 * the attempt so only the success interval applies.
 */
package io.github.dalranor.sunnytv.source.iptv

/** 直播列表刷新策略：有缓存时按 6 小时周期刷新，尝试后 10 分钟内不再重试。 */
class TvPlaylistRefresh {
    private val successes = linkedMapOf<String, Long>()
    private val attempts = linkedMapOf<String, Long>()

    fun due(id: String, cached: Boolean, now: Long): Boolean {
        val latestSuccess = successes[id]
        // A negative elapsed time, such as after the clock moves back, falls outside
        // 0..<INTERVAL_MS and does not block a refresh.
        if (cached && latestSuccess != null && now - latestSuccess in 0..<INTERVAL_MS) return false
        val latestAttempt = attempts[id]
        return !(latestAttempt != null && now - latestAttempt in 0..<RETRY_MS)
    }

    fun attempted(id: String, now: Long) {
        attempts[id] = now
    }

    fun succeeded(id: String, now: Long) {
        successes[id] = now
        attempts.remove(id)
    }

    fun remove(id: String) {
        successes.remove(id)
        attempts.remove(id)
    }

    fun clear() {
        successes.clear()
        attempts.clear()
    }

    companion object {
        const val INTERVAL_MS: Long = 6 * 60 * 60 * 1000L
        const val RETRY_MS: Long = 10 * 60 * 1000L
    }
}
