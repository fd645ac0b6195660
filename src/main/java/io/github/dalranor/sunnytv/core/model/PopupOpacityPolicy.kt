package io.github.dalranor.sunnytv.core.model

/** Glass opacity for popups, which sit over busy pages and need to stay readable. */
object PopupOpacityPolicy {
    /** A popup panel is never more transparent than this, whatever the page glass uses. */
    const val MIN_PANEL = 0.72f

    /** Darkest veil drawn over popup buttons, used when the glass is fully transparent. */
    const val MAX_BUTTON_OVERLAY = 0.18f

    fun panel(glassOpacity: Float): Float = glassOpacity.coerceIn(MIN_PANEL, 1f)

    /** The veil thins as the glass grows opaque, and is 0 on solid glass. */
    fun buttonOverlay(glassOpacity: Float): Float =
        MAX_BUTTON_OVERLAY * (1f - glassOpacity.coerceIn(0f, 1f))
}
