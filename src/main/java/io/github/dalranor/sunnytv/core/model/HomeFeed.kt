/*
 * Four rows of media entries plus text warnings, each defaulting to an empty list.
 */
package io.github.dalranor.sunnytv.core.model

data class HomeFeed(
    val libraries: List<MediaEntry> = emptyList(),
    val resume: List<MediaEntry> = emptyList(),
    val latest: List<MediaEntry> = emptyList(),
    val nextUp: List<MediaEntry> = emptyList(),
    val warnings: List<String> = emptyList()
)
