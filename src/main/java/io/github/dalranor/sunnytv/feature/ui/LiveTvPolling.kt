package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.feature.AppModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Reloads the channel list once a minute for as long as the scope is active.
internal suspend fun CoroutineScope.pollTvChannels(model: AppModel, config: SourceConfig) {
    while (isActive) {
        // Loads right away, then waits; cancelling the scope during delay throws and ends the
        // loop.
        model.loadTvChannels(config.id)
        delay(60_000)
    }
}
