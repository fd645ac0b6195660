/*
 * Callback that marks the given channel as focused by writing its id into the shared
 * focusedChannel state.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableState
import io.github.dalranor.sunnytv.source.iptv.TvChannel

internal class FocusChannelAction(
    private val channel: TvChannel,
    private val focusedChannel: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        focusedChannel.value = channel.id
    }
}
