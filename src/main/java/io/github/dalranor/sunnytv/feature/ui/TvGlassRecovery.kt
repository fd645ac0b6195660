/*
 * Decides when a single recovery may run, based on whether the owner is started and whether the
 * screen is on. Stopping or turning the screen off marks a recovery as pending.
 */
package io.github.dalranor.sunnytv.feature.ui

/**
 * 记录玻璃资源失效后的恢复意图：停止或熄屏后标记为待恢复，
 * 只有在已启动且亮屏时才消费一次恢复。
 */
class TvGlassRecovery(initialInteractive: Boolean) {
    private var started = false
    private var interactive = initialInteractive
    private var pending = false

    fun onStart(): Boolean {
        started = true
        return consume()
    }

    fun onStop() {
        started = false
        pending = true
    }

    fun onScreenOff() {
        interactive = false
        pending = true
    }

    fun onScreenOn(): Boolean {
        interactive = true
        return consume()
    }

    private fun consume(): Boolean {
        // All three flags must hold. For example, onStop followed by onStart returns true once,
        // and a later onScreenOn returns false because nothing is pending.
        if (!started || !interactive || !pending) return false
        pending = false
        return true
    }
}
