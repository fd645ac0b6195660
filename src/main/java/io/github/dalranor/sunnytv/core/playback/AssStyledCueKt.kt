/*
 * Annotation keys that enrich writes to mark ASS-styled text and outline data.
 */
package io.github.dalranor.sunnytv.core.playback

const val ASS_MARKER = "sunnytv.ass"

const val ASS_OUTLINE = "sunnytv.ass.outline"
