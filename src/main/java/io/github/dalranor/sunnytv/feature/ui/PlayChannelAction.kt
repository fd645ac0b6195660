/*
 * Callback that builds a live TV entry from the source id and the channel and passes it to onPlay
 * with false; with a null source it does nothing.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.source.iptv.LiveTvSource
import io.github.dalranor.sunnytv.source.iptv.TvChannel

internal class PlayChannelAction(
    private val source: SourceConfig?,
    private val onPlay: (MediaEntry, Boolean) -> Unit,
    private val channel: TvChannel,
) : () -> Unit {
    override fun invoke() {
        source?.let { onPlay(LiveTvSource.entry(it.id, channel), false) }
    }
}
