/*
 * Immutable value locating one home section; its heading id may be absent.
 */
package io.github.dalranor.sunnytv.core.model

data class HomeFocusSection(
    val key: String,
    val lazyIndex: Int,
    val headingId: String?,
    val mediaPrefix: String
)
