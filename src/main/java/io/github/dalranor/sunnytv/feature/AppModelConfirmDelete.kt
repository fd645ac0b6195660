/*
 * Removes the given source config from app.startup and touches nothing else.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig

internal suspend fun AppModel.confirmDeleteConfig(config: SourceConfig) {
    app.startup.remove(config)
}
