/*
 * Progress of the media-format preload for one library, as processed out of total.
 */
package io.github.dalranor.sunnytv.feature

data class MediaFormatPreloadStatus(val library: String, val processed: Int, val total: Int)
