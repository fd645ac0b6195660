/*
 * Preload progress: items stored so far against the page-reported total.
 */
package io.github.dalranor.sunnytv.core.storage

data class MediaFormatPreloadProgress(
    val processed: Int,
    val total: Int
)
