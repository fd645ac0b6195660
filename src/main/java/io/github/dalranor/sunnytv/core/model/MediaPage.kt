/*
 * Holds a list of media entries with a separate total count.
 */
package io.github.dalranor.sunnytv.core.model

data class MediaPage(
    val items: List<MediaEntry>,
    val total: Int,
)
