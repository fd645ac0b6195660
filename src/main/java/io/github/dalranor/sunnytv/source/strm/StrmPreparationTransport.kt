/*
 * Builds an OkHttpClient builder from an existing client that keeps no idle connections and
 * resolves hostnames through that client's own DNS resolver.
 */
package io.github.dalranor.sunnytv.source.strm

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient

fun isolatedStrmPreparationBuilder(client: OkHttpClient): OkHttpClient.Builder {
    return client.newBuilder()
        // 预解析不保留空闲连接，每次建立独立的 TCP/TLS 连接。
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        // DNS 委托给原客户端的解析器。
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = client.dns.lookup(hostname)
        })
}
