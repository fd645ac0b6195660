/*
 * Forwards a palette RGB value unchanged to the given preview callback.
 */
package io.github.dalranor.sunnytv.feature.ui

private fun previewPaletteColor(onPreview: (Int) -> Unit, rgb: Int) = onPreview(rgb)
