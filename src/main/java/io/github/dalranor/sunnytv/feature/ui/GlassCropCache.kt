/*
 * Holds one mutable, nullable GlassCropGeometry, which starts out empty.
 */
package io.github.dalranor.sunnytv.feature.ui

internal class GlassCropCache {
    var geometry: GlassCropGeometry? = null
}
