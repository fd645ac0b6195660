/*
 * Immutable channel record built by M3uPlaylist.parse; logo fields default to empty.
 */
package io.github.dalranor.sunnytv.source.iptv

data class TvChannel(
    val id: String,
    val title: String,
    val url: String,
    val group: String,
    val logo: String = "",
    val logoKey: String = "",
)
