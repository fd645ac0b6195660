/*
 * Wraps an ExtractorsFactory so each extractor list it builds, with or without a URI and headers,
 * ends with DiscImageSniffer, while other members delegate to the base.
 */
@file:JvmName("DiscImageSnifferKt")

package io.github.dalranor.sunnytv.core.playback.disc

import android.net.Uri
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory

internal fun withDiscImageRecognition(base: ExtractorsFactory): ExtractorsFactory = object : ExtractorsFactory by base {
    override fun createExtractors(): Array<Extractor> = base.createExtractors() + DiscImageSniffer

    override fun createExtractors(
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
    ): Array<Extractor> = base.createExtractors(uri, responseHeaders) + DiscImageSniffer
}
