package io.github.dalranor.sunnytv.feature.ambilight

import java.util.Collections
import java.util.IdentityHashMap

/**
 * Tracks the started activities and the current player owner, which together
 * with the light config decide whether frames are accepted.
 */
class LightPresence {
    /**
     * Identity set, so two activities that compare equal are still counted separately.
     */
    private val activities = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    var player: Any? = null
        private set
    val foreground: Boolean
        get() = activities.isNotEmpty()

    fun started(activity: Any) { activities += activity }
    fun stopped(activity: Any) { activities -= activity }
    fun play(owner: Any) { player = owner }
    fun stop(owner: Any): Boolean {
        // A stop from an earlier owner is ignored, so it cannot clear a newer player.
        if (player !== owner) return false
        player = null
        return true
    }

    /**
     * Frames are taken only while visible, from the current owner, and never from previews.
     */
    fun acceptsFrame(owner: Any, config: LightConfig, preview: Boolean) =
        foreground && player === owner && config.enabled && config.sync && !preview

    fun idleColor(config: LightConfig) = if (foreground) config.fixedColor else 0
}
