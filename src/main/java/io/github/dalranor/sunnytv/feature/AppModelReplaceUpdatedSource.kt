/*
 * Swaps the original source config for the verified edit's config and returns the resulting list.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceReplacement
import io.github.dalranor.sunnytv.source.VerifiedSourceEdit

internal suspend fun AppModel.replaceUpdatedSource(
    original: SourceConfig,
    verified: VerifiedSourceEdit,
): List<SourceConfig> {
    // With restoreSources set, the replacement goes through app.store; otherwise SourceReplacement
    // works on the in-memory sources list.
    return if (restoreSources) {
        app.store.replaceSource(original, verified.config)
    } else {
        SourceReplacement.replace(sources, original, verified.config)
    }
}
