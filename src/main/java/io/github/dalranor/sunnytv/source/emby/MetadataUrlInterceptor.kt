package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.network.SourceException

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

// Only the metadata GET itself may go through; any other request (e.g. a followed redirect) is rejected.
internal class MetadataUrlInterceptor(private val metadataUrl: HttpUrl) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Exact HttpUrl equality: any change of host, path or query, or any method but GET, throws
        // before proceeding.
        if (chain.request().url != metadataUrl || chain.request().method != "GET") {
            throw SourceException("预解析元数据不跟随到播放入口")
        }
        return chain.proceed(chain.request())
    }
}
