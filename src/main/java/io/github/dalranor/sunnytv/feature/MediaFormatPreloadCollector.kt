/*
 * Preloads media format data for each library entry that the flow emits, on the active source. The
 * attempted set is shared between emissions, so each id is tried at most once. Progress goes into
 * model.mediaFormatPreload unless the preload runs in the background.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceConfig

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class MediaFormatPreloadCollector(
    private val model: AppModel,
    private val config: SourceConfig,
    private val attempted: MutableSet<String>,
) : FlowCollector<List<MediaEntry>> {
    override suspend fun emit(value: List<MediaEntry>) {
        try {
            for (entry in value) {
                // Checked before every entry, so a source switch, a removal or turning badges off
                // stops the rest of the list.
                if (model.removingSources ||
                    model.activeSourceId != config.id ||
                    !model.settings.mediaBadgesEnabled
                ) break
                // The id is marked before the preload, so a library that failed is not tried
                // again.
                if (!attempted.add(entry.id)) continue
                try {
                    model.app.mediaFormats.preloadLibrary(
                        model.app.media(config),
                        entry.id,
                    ) { progress ->
                        if (!model.mediaFormatPreloadInBackground) {
                            model.mediaFormatPreload = MediaFormatPreloadStatus(
                                entry.title,
                                progress.processed,
                                progress.total,
                            )
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation is not swallowed by the generic catch below.
                    throw e
                } catch (e: Exception) {
                    // A library that fails to preload is skipped.
                }
            }
        } finally {
            // Clears the progress status whether the loop finished, broke early or threw.
            model.mediaFormatPreload = null
        }
    }
}
