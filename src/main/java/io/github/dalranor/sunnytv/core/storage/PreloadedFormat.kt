/*
 * One cached format row: hashed version key, its badges, and largest-version flag.
 */
package io.github.dalranor.sunnytv.core.storage

import io.github.dalranor.sunnytv.core.model.MediaFormatBadge

data class PreloadedFormat(
    val key: FormatVersionKey,
    val badges: List<MediaFormatBadge>,
    val largest: Boolean,
)
