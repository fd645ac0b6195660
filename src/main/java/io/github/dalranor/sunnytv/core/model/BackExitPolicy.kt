/*
 * Maps timed back presses to back navigation, an exit prompt, or exit; a prompt arms a 2 s window
 * in which the next press exits.
 */
package io.github.dalranor.sunnytv.core.model

class BackExitPolicy {
    enum class Action { BACK, PROMPT, EXIT }

    private var lastPress: Long? = null
    private var count = 0
    private var armedAt: Long? = null

    fun reset() {
        lastPress = null
        count = 0
        armedAt = null
    }

    fun press(nowMs: Long, canGoBack: Boolean): Action {
        armedAt?.let { armed ->
            val elapsed = nowMs - armed
            if (elapsed in 0L..2_000L) {
                reset()
                return Action.EXIT
            }
        }
        armedAt = null
        val previous = lastPress
        count = if (previous != null && nowMs - previous in 0L..1_800L) count + 1 else 1
        lastPress = nowMs
        // Presses at 0, 1000 and 2000 ms give BACK, BACK, PROMPT, even when back is possible.
        if (canGoBack && count < 3) return Action.BACK
        armedAt = nowMs
        return Action.PROMPT
    }
}
