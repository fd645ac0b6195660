/*
 * One banner artwork to prefetch: its target crop size, the width asked of the server, and the
 * crop's cache key.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.MediaEntry

data class ArtworkWarmRequest(val entry: MediaEntry, val art: Artwork, val width: Int, val height: Int, val serverWidth: Int, val key: String)
