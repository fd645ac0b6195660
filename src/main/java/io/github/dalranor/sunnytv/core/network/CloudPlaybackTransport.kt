/*
 * Builds an OkHttpClient for cloud playback that lets a request through only if it is a listed
 * subtitle URL or a media URL the playlist permits. The first interceptor is inserted at index 0
 * so it runs ahead of the others. It tags each request with a HeaderScope, kept only for allowed
 * subtitle URLs under the scope's base, and with a Route marker. The later interceptor reads that
 * marker: it proceeds for subtitles, otherwise applies permittedMedia and throws IOException on
 * refusal.
 */
package io.github.dalranor.sunnytv.core.network

import io.github.dalranor.sunnytv.core.model.HeaderScope
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object CloudPlaybackTransport {
    private val cdnDomains = setOf("115.com", "115cdn.com", "115cdn.net", "anxia.com")

    private class Route(val subtitle: Boolean)

    internal fun permittedMedia(url: HttpUrl, playlist: HttpUrl): Boolean {
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) return false
        if (url.fragment != null) return false

        val directory = playlist.encodedPath.substringBeforeLast('/') + "/"
        val prefix = playlist.newBuilder()
            .encodedPath(directory)
            .query(null)
            .build()
        if (HttpPolicy.isScoped(url.toString(), prefix.toString())) return true

        return url.isHttps &&
            url.port == 443 &&
            cdnDomains.any { domain ->
                url.host == domain || url.host.endsWith(".$domain")
            }
    }

    fun client(
        http: SafeHttp,
        playlistUrl: String,
        subtitleScope: HeaderScope?,
        subtitleUrls: List<String>,
    ): OkHttpClient {
        val playlist = playlistUrl.toHttpUrlOrNull() ?: throw IOException("云端会话地址无效")
        val allowedSubtitles = subtitleUrls.mapNotNull { it.toHttpUrlOrNull()?.toString() }.toSet()
        return http.playbackClient.newBuilder().apply {
            http.configureTls(this, subtitleScope)
            interceptors().add(
                0,
                Interceptor { chain ->
                    val url = chain.request().url.toString()
                    // A null scope is passed to tag(), which removes any HeaderScope tag from
                    // requests that are not allowed subtitles.
                    val scope = subtitleScope?.takeIf {
                        url in allowedSubtitles && HttpPolicy.isScoped(url, it.baseUrl)
                    }?.copy(url)
                    chain.proceed(
                        chain.request().newBuilder()
                            .tag(HeaderScope::class.java, scope)
                            .tag(Route::class.java, Route(url in allowedSubtitles))
                            .build(),
                    )
                },
            )
            addInterceptor(
                Interceptor { chain ->
                    val route = chain.request().tag(Route::class.java)
                    // A missing Route tag yields null here, so such a request falls through to the
                    // media check.
                    if (route?.subtitle == true ||
                        permittedMedia(chain.request().url, playlist)
                    ) {
                        chain.proceed(chain.request())
                    } else {
                        throw IOException("115 云端媒体地址超出允许范围")
                    }
                },
            )
        }.build()
    }
}
