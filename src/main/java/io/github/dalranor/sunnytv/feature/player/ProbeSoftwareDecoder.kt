/*
 * Produces software decoder candidates for a format by delegating to softwareCandidates.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.media3.common.Format

private fun PlayerActivity.probeSoftwareDecoder(format: Format): PlayerActivity.SoftwareProbe =
    softwareCandidates(format)
