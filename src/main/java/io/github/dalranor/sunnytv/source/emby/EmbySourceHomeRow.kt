/*
 * Builds the home resume row through row, which receives the warnings list and label.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.MediaEntry

internal suspend fun EmbySource.homeRow(warnings: MutableList<String>): List<MediaEntry> =
    row(warnings, "继续观看") { homeRowResume() }
