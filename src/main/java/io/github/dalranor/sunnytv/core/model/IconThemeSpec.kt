/*
 * Identifier, display title and description for one icon theme choice.
 */
package io.github.dalranor.sunnytv.core.model

data class IconThemeSpec(
    val id: String,
    val title: String,
    val description: String
)
