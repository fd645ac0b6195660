/*
 * Asks the configured source's media client to apply a remembered series subtitle choice to a
 * playable entry.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SeriesSubtitleChoice
import io.github.dalranor.sunnytv.core.model.SourceConfig

internal class RememberedSubtitleLookup(
    private val model: AppModel,
    private val config: SourceConfig,
    private val playable: MediaEntry,
    private val choice: SeriesSubtitleChoice,
) {
    /**
     * Sends the version selected for the entry's key, or an empty string when none was selected.
     */
    suspend operator fun invoke() = model.app.media(config).ensureSeriesSubtitle(
        playable,
        choice,
        model.selectedVersion[playable.key].orEmpty(),
    )
}
