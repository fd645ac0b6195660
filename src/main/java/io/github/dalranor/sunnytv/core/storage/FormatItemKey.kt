package io.github.dalranor.sunnytv.core.storage

/** One media item of one account, both as hashes (see formatVersionKey). */
data class FormatItemKey(
    val source: String,
    val media: String,
)
