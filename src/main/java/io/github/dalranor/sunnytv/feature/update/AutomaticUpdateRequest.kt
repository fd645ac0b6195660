/*
 * Records the automatic update preferences together with their revision, so callers can tell
 * whether a prepared update still matches the stored settings.
 */
package io.github.dalranor.sunnytv.feature.update

import io.github.dalranor.sunnytv.core.storage.ConfigStore

/**
 * A changed revision makes a request stale even when every other field matches.
 */
internal data class AutomaticUpdateRequest(
    val githubOnly: Boolean,
    val channel: UpdateChannel,
    val revision: Long,
) {
    /**
     * Returns whether the stored preferences still describe this request.
     */
    fun isCurrent(store: ConfigStore): Boolean =
        store.githubAutomaticUpdates() &&
            store.githubUpdatePreferenceRevision() == revision &&
            store.githubUpdateFallbackOnly() == githubOnly &&
            automaticDownloadChannel(store.automaticUpdateDownloadChannel()) == channel
}
