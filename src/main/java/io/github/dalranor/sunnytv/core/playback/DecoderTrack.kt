/*
 * describe() prints the name of facts.track on its first line.
 */
package io.github.dalranor.sunnytv.core.playback

enum class DecoderTrack { VIDEO, AUDIO, OTHER, UNKNOWN }
