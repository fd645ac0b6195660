/*
 * Starts one async job per request in the given scope, with all jobs sharing one two-permit
 * semaphore that each ArtworkWarmSlot acquires, then waits for every job.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** Warms a batch of requests, at most two at a time. */
internal class ArtworkWarmBatch(
    private val requests: List<ArtworkWarmRequest>,
    private val configs: List<SourceConfig>,
    private val model: AppModel,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Unit> {
        // This is created anew on each call, so separate invocations do not share the limit.
        val slots = Semaphore(2)
        return requests.map { warm ->
            scope.async { ArtworkWarmSlot(slots, configs, model, warm).invoke() }
        }.awaitAll()
    }
}
