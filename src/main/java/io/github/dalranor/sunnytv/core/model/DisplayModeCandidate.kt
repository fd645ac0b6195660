/*
 * Describes one display mode; pixels uses Long, so width times height cannot overflow Int.
 */
package io.github.dalranor.sunnytv.core.model

data class DisplayModeCandidate(
    val id: Int,
    val width: Int,
    val height: Int,
    val refreshRate: Float,
) {
    val pixels: Long get() = width.toLong() * height
}
