/*
 * A partition map kind that UdfFiles gives no content, so reads through it fail.
 */
package io.github.dalranor.sunnytv.core.playback.disc

internal object UnsupportedMap : PartitionMap
