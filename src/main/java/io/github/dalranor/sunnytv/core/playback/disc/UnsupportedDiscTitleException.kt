package io.github.dalranor.sunnytv.core.playback.disc

import java.io.IOException

/**
 * 光盘标题不受支持时抛出。
 */
class UnsupportedDiscTitleException(message: String) : IOException(message)
