package io.github.dalranor.sunnytv.core.model

/**
 * A theme colour: primary, secondary and accent ARGB tones for the light and the dark theme.
 * Single colours (multi = false) show only the primary tone in their swatch.
 */
data class AppearanceColor(
    val id: String,
    val name: String,
    val light: Long,
    val light2: Long,
    val light3: Long,
    val dark: Long,
    val dark2: Long,
    val dark3: Long,
    val multi: Boolean = false,
)
