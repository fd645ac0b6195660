/*
 * Groups badges; declaration order sets the order of merged badge lists.
 */
package io.github.dalranor.sunnytv.core.model

enum class MediaFormatCategory {
    RESOLUTION,
    RANGE,
    BIT_DEPTH,
    RELEASE,
    VIDEO,
    AUDIO,
    CONTAINER,
}
