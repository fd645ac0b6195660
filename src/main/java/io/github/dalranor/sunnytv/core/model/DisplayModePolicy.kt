/*
 * Normalizes a display-mode preference, mapping unknown strings to auto, then picks a mode. For
 * 1080p it takes the fastest 1920×1080 mode; for native it takes the largest mode, with refresh
 * rate breaking ties. Both yield null when nothing matches.
 */
package io.github.dalranor.sunnytv.core.model

object DisplayModePolicy {
    const val AUTO = "auto"
    const val FHD = "1080p"
    const val NATIVE = "native"

    val preferences = setOf(AUTO, FHD, NATIVE)

    fun normalize(value: String): String = value.takeIf(preferences::contains) ?: AUTO

    /** Auto selects no mode. */
    fun select(
        value: String,
        modes: List<DisplayModeCandidate>,
    ): DisplayModeCandidate? = when (normalize(value)) {
        FHD -> modes
            .filter { it.width == 1920 && it.height == 1080 }
            .maxByOrNull { it.refreshRate }
        NATIVE -> modes.maxWithOrNull(
            compareBy<DisplayModeCandidate> { it.pixels }.thenBy { it.refreshRate },
        )
        else -> null
    }
}
