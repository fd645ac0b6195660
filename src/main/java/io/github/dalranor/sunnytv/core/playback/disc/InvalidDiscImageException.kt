package io.github.dalranor.sunnytv.core.playback.disc

import java.io.IOException

/** 光盘镜像元数据结构异常。 */
class InvalidDiscImageException(message: String) : IOException(message)
