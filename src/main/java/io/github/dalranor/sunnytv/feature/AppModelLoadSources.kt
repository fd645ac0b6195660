/*
 * Returns the source list held by the app's store.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig

internal suspend fun AppModel.loadSources(): List<SourceConfig> {
    return app.store.sources()
}
