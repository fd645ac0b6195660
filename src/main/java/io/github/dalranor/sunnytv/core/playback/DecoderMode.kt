/*
 * describe() prints HARDWARE as 硬解 and every other mode as 软解.
 */
package io.github.dalranor.sunnytv.core.playback

enum class DecoderMode { HARDWARE, SOFTWARE }
