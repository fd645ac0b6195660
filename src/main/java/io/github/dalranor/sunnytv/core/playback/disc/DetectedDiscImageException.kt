package io.github.dalranor.sunnytv.core.playback.disc

import java.io.IOException

/** Signals that the input was detected as an optical disc image. */
internal class DetectedDiscImageException : IOException("Detected optical disc image")
