package io.github.dalranor.sunnytv.core.network

import io.github.dalranor.sunnytv.core.model.HeaderScope
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The app's HTTP clients. Every hop, redirects included, must pass [HttpPolicy]; a source's
 * headers (tokens, cookies) are added hop by hop and only to addresses inside that source's
 * [HeaderScope], so a redirect to another host never carries them.
 *
 * - [client]: API calls, playlists and metadata.
 * - [playbackClient]: media and subtitles, with longer reads; a request tagged with a
 *   [HeaderScope] gets that scope's headers.
 * - [scopedClient]: one of the two carrying a fixed scope, with the scope's LAN certificate.
 */
class SafeHttp(base: OkHttpClient = OkHttpClient()) {
    val client: OkHttpClient = base.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addNetworkInterceptor(HopPolicy)
        .build()

    val playbackClient: OkHttpClient = client.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .addNetworkInterceptor(TaggedScopeHeaders)
        .build()

    /** A client that adds [scope]'s headers to requests inside it; [playback] picks [playbackClient]. */
    fun scopedClient(scope: HeaderScope, playback: Boolean = false): OkHttpClient =
        (if (playback) playbackClient else client).newBuilder().apply {
            configureTls(this, scope)
            addNetworkInterceptor(Interceptor { chain ->
                chain.proceed(withScope(chain.request(), scope))
            })
        }.build()

    /**
     * Trusts the LAN certificate stored with [scope] (a NAS serving HTTPS on a private IP with its
     * own certificate); nothing changes when there is no scope or no certificate.
     */
    fun configureTls(builder: OkHttpClient.Builder, scope: HeaderScope?) {
        if (scope != null && scope.lanTlsCertificate.isNotBlank()) UgreenLanTls.configure(builder, scope)
    }

    private object HopPolicy : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val url = chain.request().url.toString()
            try {
                HttpPolicy.validate(url)
            } catch (e: IllegalArgumentException) {
                throw SourceException(e.message ?: "地址无效", cause = e)
            }
            return chain.proceed(chain.request())
        }
    }

    private object TaggedScopeHeaders : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val scope = chain.request().tag(HeaderScope::class.java)
                ?: return chain.proceed(chain.request())
            return chain.proceed(withScope(chain.request(), scope))
        }
    }

    private companion object {
        /** Adds [scope]'s headers, and the fnOS subtitle signature where asked for, inside the scope only. */
        fun withScope(request: Request, scope: HeaderScope): Request {
            val url = request.url
            if (!HttpPolicy.isScoped(url.toString(), scope.baseUrl)) return request
            val builder = request.newBuilder()
            scope.headers.forEach { (name, value) -> builder.header(name, value) }
            if (scope.fnosSubtitleSigning) {
                scope.baseUrl.toHttpUrlOrNull()
                    ?.let { FnosSigning.subtitleHeader(url, it) }
                    ?.let { builder.header("Authx", it) }
            }
            return builder.build()
        }
    }
}
