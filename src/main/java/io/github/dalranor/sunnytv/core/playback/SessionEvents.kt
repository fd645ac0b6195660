package io.github.dalranor.sunnytv.core.playback

/**
 * The ordered queue of one playback session's reports: a start, progress, then one stop. Nothing
 * is queued before the start or after the stop, and a queued progress is replaced by a newer one,
 * so a slow server gets the latest position rather than a backlog.
 */
class SessionEvents {
    private val queue = ArrayDeque<SessionEvent>()
    private var started = false
    private var stopped = false

    @Synchronized
    fun begin(positionMs: Long, paused: Boolean) {
        if (started || stopped) return
        started = true
        queue.addLast(SessionEvent("Playing", positionMs, paused))
    }

    @Synchronized
    fun progress(positionMs: Long, paused: Boolean) {
        if (!started || stopped) return
        if (queue.lastOrNull()?.event == PROGRESS) queue.removeLast()
        queue.addLast(SessionEvent(PROGRESS, positionMs, paused))
    }

    @Synchronized
    fun stop(positionMs: Long) {
        if (!started || stopped) return
        stopped = true
        if (queue.lastOrNull()?.event == PROGRESS) queue.removeLast()
        queue.addLast(SessionEvent("Playing/Stopped", positionMs, false))
    }

    @Synchronized
    fun poll(): SessionEvent? = queue.removeFirstOrNull()

    private companion object {
        const val PROGRESS = "Playing/Progress"
    }
}
