package io.github.dalranor.sunnytv.core.storage

/** One version of an item; a null version stands for the item as a whole. */
data class FormatVersionKey(
    val item: FormatItemKey,
    val version: String?,
)
