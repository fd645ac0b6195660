/*
 * Outcomes of a media format preload; runPreload returns only COMPLETE or INCOMPLETE.
 */
package io.github.dalranor.sunnytv.core.storage

enum class MediaFormatPreloadResult {
    ALREADY_COMPLETE,
    COMPLETE,
    UNSUPPORTED,
    INCOMPLETE
}
