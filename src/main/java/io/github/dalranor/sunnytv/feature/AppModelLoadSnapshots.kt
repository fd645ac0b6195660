/*
 * Pairs each active Emby source with its cached startup snapshot and drops sources that have no
 * snapshot.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.storage.StartupCache

internal suspend fun AppModel.loadSnapshots(): List<Pair<SourceConfig, StartupCache.Snapshot>> {
    return activeEmbySources().mapNotNull { source ->
        app.startup.read(source)?.let { snapshot -> source to snapshot }
    }
}
