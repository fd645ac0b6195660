/*
 * A serializable chapter or marker at a millisecond start offset, typed "Chapter" by default.
 */
package io.github.dalranor.sunnytv.core.model

import java.io.Serializable

data class MediaChapter(
    val name: String,
    val startMs: Long,
    val markerType: String = "Chapter"
) : Serializable
