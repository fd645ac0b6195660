/*
 * Produces the next-up row by running source.nextUp() through row, with the shared warnings list
 * and a fixed label.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.MediaEntry

import kotlinx.coroutines.CoroutineScope

internal class NextUpRowBuilder(
    private val source: EmbySource,
    private val warnings: MutableList<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<MediaEntry> =
        row(warnings, "接着看") { source.nextUp() }
}
