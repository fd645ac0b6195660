/*
 * Picks up to six libraries at random and loads their recommendations in parallel, returning one
 * list for each picked library in the shuffled order.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.MediaEntry
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun AppModel.loadHeroSamples(libraries: List<MediaEntry>): List<List<MediaEntry>> = coroutineScope {
    libraries.shuffled()
        .take(6)
        .map { library -> async { loadHeroRecommendations(library) } }
        .awaitAll()
}
