/*
 * Returns the current source's config, or null when there is no current source or the lookup
 * throws.
 */
package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.core.model.SourceConfig

internal suspend fun PlayerActivity.playerMediaSourceConfig(): SourceConfig? = runCatching { currentSource()?.config }.getOrNull()
