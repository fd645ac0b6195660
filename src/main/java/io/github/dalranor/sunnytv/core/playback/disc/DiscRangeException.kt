/*
 * Declares a disc range error as an IOException carrying only a message.
 */
package io.github.dalranor.sunnytv.core.playback.disc

import java.io.IOException

internal class DiscRangeException(message: String) : IOException(message)
