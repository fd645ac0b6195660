/*
 * A serializable subtitle loaded by URL, with its MIME type, language and title.
 */
package io.github.dalranor.sunnytv.core.model

import java.io.Serializable

data class ExternalSubtitle(
    val url: String,
    val mime: String,
    val language: String,
    val title: String,
    val id: String = "",
    val isDefault: Boolean = false
) : Serializable
