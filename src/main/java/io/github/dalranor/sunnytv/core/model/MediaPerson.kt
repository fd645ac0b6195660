/*
 * Person record with id, name, role and optional artwork, marked java.io.Serializable.
 */
package io.github.dalranor.sunnytv.core.model

import java.io.Serializable

data class MediaPerson(
    val id: String,
    val name: String,
    val role: String,
    val primary: Artwork?,
) : Serializable
