/*
 * Passes the source, its snapshot and the generation number to app.startup.write without changing
 * them.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.storage.StartupCache

internal fun AppModel.writeStartupCache(source: SourceConfig, snapshot: StartupCache.Snapshot, generation: Long) = app.startup.write(source, snapshot, generation)
