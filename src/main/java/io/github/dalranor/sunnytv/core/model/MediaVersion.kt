/*
 * Serializable description of one media version: dimensions, range, size, bitrate, container, its
 * tracks and format badges.
 */
package io.github.dalranor.sunnytv.core.model

import java.io.Serializable

/**
 * Java serialization succeeds only if the badge objects are serializable too.
 */
data class MediaVersion(
    val id: String,
    val name: String,
    val width: Int,
    val height: Int,
    val range: String,
    val size: Long,
    val bitrate: Long,
    val container: String,
    val tracks: List<MediaTrack>,
    val formatBadges: List<MediaFormatBadge> = emptyList(),
) : Serializable
