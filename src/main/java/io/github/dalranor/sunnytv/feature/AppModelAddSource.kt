/*
 * Adds a source of the given kind: it builds or logs in a SourceConfig, then probes it before
 * saving, so an unreachable or unusable server never gets stored. The probe is the channel list
 * for IPTV, the library views for Ugreen Emby, or a list() call for other kinds. After that it
 * persists the extended list off the main thread, updates in-memory state and refreshes. Any
 * failure becomes a user message, and busy is cleared in every outcome.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.HttpPolicy
import io.github.dalranor.sunnytv.core.network.safeError
import io.github.dalranor.sunnytv.source.emby.EmbySource
import io.github.dalranor.sunnytv.source.fnos.FnosSource
import io.github.dalranor.sunnytv.source.iptv.LiveTvSource
import io.github.dalranor.sunnytv.source.iptv.TvChannel

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppModel.addSourceTask(kind: SourceKind, name: String, base: String, user: String, password: String, profile: EmbyProfile?, onSuccess: () -> Unit) {
    try {
        var newSource: SourceConfig? = null
        var channels: List<TvChannel>? = null
        if (kind == SourceKind.IPTV) {
            // Blank names fall back to a default label, and the trimmed URL must pass
            // HttpPolicy.validate before any request.
            newSource = SourceConfig(id = UUID.randomUUID().toString(), kind = kind, name = name.trim().ifBlank { "TV 直播" }, baseUrl = base.trim().also { HttpPolicy.validate(it) })
            channels = LiveTvSource(newSource, app.http).channels()
        } else if (kind == SourceKind.FNOS) {
            newSource = FnosSource.login(base, name, user, password, app.http, app.store.deviceId)
        } else if (kind == SourceKind.EMBY) {
            newSource = EmbySource.login(base, name, user, password, app.http, app.store.deviceId, profile)
            // Ugreen servers need at least one visible library to be usable
            if (newSource.isUgreen && app.media(newSource).views().isEmpty()) {
                throw IllegalArgumentException("已登录绿联云，但没有可访问的媒体库，请先在影视中心配置媒体库和用户权限")
            }
        } else {
            // The remaining kinds go through app.dav; its list() call must succeed before anything
            // is saved.
            newSource = SourceConfig(id = UUID.randomUUID().toString(), kind = kind, name = name.ifBlank { "CloudDrive2" }, baseUrl = HttpPolicy.serverBase(base), username = user, secret = password)
            app.dav(newSource).list()
        }
        val next = sources + newSource
        // The list is saved before sources is assigned, so a failed write leaves the in-memory
        // list unchanged.
        withContext(Dispatchers.IO) { saveSources(next) }
        sources = next
        channels?.let { rememberTvChannels(newSource.id, it) }
        // Only media-server sources become the primary source.
        if (newSource.isMediaServer) settings = settings.copy(primarySourceId = newSource.id)
        withContext(Dispatchers.IO) { refreshAfterAdd() }
        onSuccess(); refresh()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message = safeError(error)
    } finally {
        busy = false
    }
}
