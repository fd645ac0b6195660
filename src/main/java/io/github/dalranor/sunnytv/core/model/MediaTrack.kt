/*
 * Serializable value for one track of a media version; external and isDefault default to false.
 */
package io.github.dalranor.sunnytv.core.model

import java.io.Serializable

data class MediaTrack(
    val index: Int,
    val type: String,
    val language: String,
    val title: String,
    val codec: String,
    val external: Boolean = false,
    val isDefault: Boolean = false,
    val id: String = "",
) : Serializable
