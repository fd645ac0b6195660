/*
 * Holds a checked source config, plus IPTV channels when verify loaded them.
 */
package io.github.dalranor.sunnytv.source

import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.source.iptv.TvChannel

class VerifiedSourceEdit(
    val config: SourceConfig,
    val channels: List<TvChannel>? = null,
)
