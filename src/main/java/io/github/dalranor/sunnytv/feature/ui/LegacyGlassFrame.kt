/*
 * Pairs a clear and a frost bitmap; equality is instance identity.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.graphics.Bitmap

internal class LegacyGlassFrame(
    val clear: Bitmap,
    val frost: Bitmap,
)
