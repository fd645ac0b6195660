/*
 * Waits for every job, then raises the library's carousel revision by one, so a missing entry
 * becomes 1.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.MediaEntry
import kotlinx.coroutines.Job

internal suspend fun AppModel.refreshLibraryCarousel(jobs: List<Job>, library: MediaEntry) {
    try {
        jobs.forEach { it.join() }
        carouselRevision[library.key] = (carouselRevision[library.key] ?: 0) + 1
    } finally {
        // Runs even when a join is cancelled or throws.
        carouselRefreshing = false
    }
}
