/*
 * Pairs an entry's numeric type code with its DiscFile content.
 */
package io.github.dalranor.sunnytv.core.playback.disc

internal data class UdfEntry(val type: Int, val content: DiscFile)
