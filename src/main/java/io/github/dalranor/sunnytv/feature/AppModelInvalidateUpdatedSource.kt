/*
 * Passes the given original source config straight to app.invalidateSource.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig

internal suspend fun AppModel.invalidateUpdatedSource(original: SourceConfig) {
    app.invalidateSource(original)
}
