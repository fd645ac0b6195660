package io.github.dalranor.sunnytv.core.model

import java.io.Serializable

/** 远端图片引用。 */
data class Artwork(
    val itemId: String,
    val type: String,
    val tag: String,
    val index: Int? = null,
    val aspectRatio: Float? = null,
) : Serializable
