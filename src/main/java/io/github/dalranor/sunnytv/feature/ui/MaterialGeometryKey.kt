/*
 * Value type whose equality and hash combine id, width, height and density.
 */
package io.github.dalranor.sunnytv.feature.ui

internal data class MaterialGeometryKey(
    val id: String,
    val width: Float,
    val height: Float,
    val density: Float,
)
