/*
 * Runs one batch of home artwork warm-ups; on timeout, withTimeoutOrNull cancels the batch and
 * returns null rather than throwing.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun warmHomeArtworkJob(requests: List<ArtworkWarmRequest>, configs: List<SourceConfig>, model: AppModel) {
    // Artwork warming is abandoned after five seconds.
    withTimeoutOrNull(5000L) { ArtworkWarmBatch(requests, configs, model)(this) }
}
