package io.github.dalranor.sunnytv

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Bundle
import coil.ImageLoader
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.ArtworkTintCache
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.core.storage.ConfigStore
import io.github.dalranor.sunnytv.core.storage.MediaFormatCache
import io.github.dalranor.sunnytv.core.storage.StartupCache
import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController
import io.github.dalranor.sunnytv.source.MediaSource
import io.github.dalranor.sunnytv.source.clouddrive.WebDavSource
import io.github.dalranor.sunnytv.source.emby.EmbySource
import io.github.dalranor.sunnytv.source.fnos.FnosSource
import java.io.File

/**
 * The application: what the whole app shares. Media sources and image loaders are made once per
 * stored source and dropped when the source changes or goes.
 */
class SunnyApp : Application() {
    val store by lazy { ConfigStore(this) }
    val http by lazy { SafeHttp() }
    val mediaFormats by lazy { MediaFormatCache(this) }
    val startup by lazy { StartupCache(this) }
    val ambilight by lazy { AmbilightController(this) }
    val artworkTints = ArtworkTintCache()

    private val sources = mutableMapOf<String, Pair<SourceConfig, MediaSource>>()
    private val loaders = mutableMapOf<String, Pair<SourceConfig, ImageLoader>>()
    private val tvLoader by lazy { loader("tv", http.client) }

    override fun onCreate() {
        super.onCreate()
        // The light strip lights while one of the app's activities is started and goes dark after
        // the last one stops.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) = ambilight.activityStarted(activity)
            override fun onActivityStopped(activity: Activity) = ambilight.activityStopped(activity)
            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /** The client of a media server source (Emby, Jellyfin, Ugreen or fnOS). */
    @Synchronized
    fun media(source: SourceConfig): MediaSource {
        sources[source.id]?.takeIf { it.first == source }?.let { return it.second }
        val media = when (source.kind) {
            SourceKind.EMBY -> EmbySource(source, http, store.deviceId)
            SourceKind.FNOS -> FnosSource(source, http, store.deviceId)
            else -> throw IllegalArgumentException("此来源不是媒体服务器")
        }
        sources[source.id] = source to media
        return media
    }

    fun emby(source: SourceConfig): EmbySource = media(source) as EmbySource

    fun dav(source: SourceConfig): WebDavSource = WebDavSource(source, http)

    /** Images of one source, fetched with that source's headers and kept in its own disk cache. */
    @Synchronized
    fun images(source: SourceConfig): ImageLoader {
        loaders[source.id]?.takeIf { it.first == source }?.let { return it.second }
        val client = if (source.isMediaServer) http.scopedClient(media(source).scope) else http.client
        return loader(source.id, client).also { loaders[source.id] = source to it }
    }

    /** Images of TV channel logos, which come from anywhere on the web. */
    fun tvImages(): ImageLoader = tvLoader

    /** Whether this device should save memory and motion: the setting, or a small device on auto. */
    fun lean(settings: AppSettings): Boolean = when (settings.performanceMode) {
        "low" -> true
        "high" -> false
        else -> (getSystemService(ACTIVITY_SERVICE) as ActivityManager).let { it.isLowRamDevice || it.memoryClass < 192 }
    }

    /** The stored source a playback request came from, if it is still there. */
    fun loadSource(request: PlaybackRequest): SourceConfig? = store.sources().firstOrNull { it.id == request.sourceId }

    /** Forgets what was made for a source before an edit, so the next use builds it anew. */
    @Synchronized
    fun invalidateSource(source: SourceConfig) {
        sources.remove(source.id)
        loaders.remove(source.id)?.second?.shutdown()
        startup.remove(source)
    }

    /** Removes all artwork that was kept for a removed source. */
    @Synchronized
    fun removeArtwork(sourceId: String) {
        sources.remove(sourceId)
        loaders.remove(sourceId)?.second?.let { it.memoryCache?.clear(); it.diskCache?.clear(); it.shutdown() }
        File(cacheDir, "images/$sourceId").deleteRecursively()
        artworkTints.removeSource(sourceId)
    }

    @Synchronized
    fun clearArtwork() {
        loaders.values.forEach { (_, loader) -> loader.memoryCache?.clear(); loader.diskCache?.clear() }
        File(cacheDir, "images").deleteRecursively()
        artworkTints.clear()
    }

    private fun loader(name: String, client: okhttp3.OkHttpClient) = ImageLoader.Builder(this)
        .okHttpClient(client)
        .diskCache { coil.disk.DiskCache.Builder().directory(File(cacheDir, "images/$name")).build() }
        .build()
}
