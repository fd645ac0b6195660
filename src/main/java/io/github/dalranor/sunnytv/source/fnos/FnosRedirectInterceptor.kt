/*
 * OkHttp interceptor that turns any redirect status from the fnOS server into a SourceException
 * instead of returning the response.
 */
package io.github.dalranor.sunnytv.source.fnos

import io.github.dalranor.sunnytv.core.network.SourceException

import okhttp3.Interceptor
import okhttp3.Response

internal class FnosRedirectInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code in setOf(301, 302, 303, 307, 308)) {
            // Closed before throwing so the connection is released, since the caller never gets
            // this response.
            response.close()
            throw SourceException("飞牛影视接口发生跳转，请填写最终飞牛影视地址；首版暂不支持FN Connect或访问码网关")
        }
        return response
    }
}
