/*
 * Declares a disc playback error as an IOException carrying only a message.
 */
package io.github.dalranor.sunnytv.core.playback.disc

import java.io.IOException

internal class DiscPlaybackException(message: String) : IOException(message)
