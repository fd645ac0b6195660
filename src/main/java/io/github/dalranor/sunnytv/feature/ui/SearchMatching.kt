/*
 * Collects up to limit entries that match the predicate, keeps list order, and stops when the
 * scope is cancelled.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.matchUpTo(
    entries: List<MediaEntry>,
    limit: Int,
    matches: (MediaEntry) -> Boolean
): List<MediaEntry> {
    val result = ArrayList<MediaEntry>()
    for (entry in entries) {
        ensureActive()
        if (matches(entry)) {
            result += entry
            // Checked after each add, so a limit of 3 stops at the third match.
            if (result.size == limit) break
        }
    }
    return result
}
