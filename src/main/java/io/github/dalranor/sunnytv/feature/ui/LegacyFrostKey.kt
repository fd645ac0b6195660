/*
 * Cache key where frame compares by reference and radius lists by contents.
 */
package io.github.dalranor.sunnytv.feature.ui

internal data class LegacyFrostKey(
    val frame: LegacyGlassFrame,
    val width: Int,
    val height: Int,
    val radiiX: List<Int>,
    val radiiY: List<Int>,
)
