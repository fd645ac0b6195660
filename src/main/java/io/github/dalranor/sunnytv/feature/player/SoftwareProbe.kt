/*
 * Hands the format and DRM flag straight to softwareCandidates and returns its SoftwareProbe.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.media3.common.Format

private suspend fun PlayerActivity.softwareProbe(
    format: Format,
    drm: Boolean
): PlayerActivity.SoftwareProbe = softwareCandidates(format, drm)
