/*
 * Keeps the main button position as a string key with display labels. Any value other than
 * "bottom" normalizes to top, and bottom takes effect only on handsets.
 */
package io.github.dalranor.sunnytv.core.model

object MainButtonPosition {
    const val TOP = "top"
    const val BOTTOM = "bottom"

    val choices = listOf(TOP to "顶部", BOTTOM to "底部")

    fun normalize(value: String): String = if (value == BOTTOM) BOTTOM else TOP

    fun atBottom(value: String, handset: Boolean): Boolean =
        handset && normalize(value) == BOTTOM
}
