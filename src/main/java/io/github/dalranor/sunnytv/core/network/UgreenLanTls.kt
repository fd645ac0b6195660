/*
 * Pins one server certificate for HTTPS endpoints on private IPv4 addresses. inspect connects once
 * with a trust manager that records the server's leaf certificate and then deliberately fails the
 * handshake, and it returns that certificate as Base64 DER. configure reads that Base64 string
 * back from a HeaderScope. It installs a trust manager and a hostname verifier on an
 * OkHttpClient.Builder that accept exactly that certificate for the scope's host and port, and it
 * defers to the platform's default trust otherwise. isLanAddress gates both entry points.
 */
package io.github.dalranor.sunnytv.core.network

import io.github.dalranor.sunnytv.core.model.HeaderScope
import java.io.IOException
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

internal object UgreenLanTls {
    fun isLanAddress(base: String): Boolean {
        val url = base.toHttpUrl()
        if (!url.isHttps) return false
        val octets = url.host.split('.').map { it.toIntOrNull() ?: return false }
        if (octets.size != 4 || octets.any { it !in 0..255 }) return false
        return when (octets[0]) {
            10 -> true
            172 -> octets[1] in 16..31
            192 -> octets[1] == 168
            else -> false
        }
    }

    suspend fun inspect(base: String, client: OkHttpClient): String {
        require(isLanAddress(base))
        // Records the server's leaf certificate and then aborts the handshake on purpose.
        val capture = object : X509TrustManager {
            @Volatile
            var certificate: X509Certificate? = null

            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                throw CertificateException("Client certificates unsupported")
            }

            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                val server = chain.firstOrNull() ?: throw CertificateException("Missing certificate")
                // An expired or not-yet-valid certificate throws here before it is recorded, so
                // inspect fails with the handshake IOException.
                server.checkValidity()
                certificate = server
                throw CertificateException("Certificate inspection only")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        // newBuilder keeps the caller's client settings and replaces only the TLS socket factory,
        // so the capturing trust manager applies to this probe alone.
        val inspector = client.newBuilder()
            .sslSocketFactory(context(capture).socketFactory, capture)
            .build()
        return suspendCancellableCoroutine { continuation ->
            val call = inspector.newCall(Request.Builder().url(base).build())
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Cancellation may already have ended the coroutine, and resuming a completed
                    // continuation would throw.
                    if (!continuation.isActive) return
                    // The deliberate CertificateException reaches this callback as an IOException,
                    // and a recorded certificate turns that expected failure into the result.
                    val captured = capture.certificate
                    if (captured == null) {
                        continuation.resumeWithException(e)
                    } else {
                        continuation.resume(captured.encoded.toByteString().base64())
                    }
                }

                // A response means the handshake finished without the capturing trust manager
                // throwing, which inspect treats as an error.
                override fun onResponse(call: Call, response: Response) {
                    response.close()
                    if (continuation.isActive) {
                        continuation.resumeWithException(IOException("证书检查失败"))
                    }
                }
            })
        }
    }

    fun configure(builder: OkHttpClient.Builder, scope: HeaderScope) {
        require(isLanAddress(scope.baseUrl)) { "内网证书仅适用于 HTTPS 私有 IP 地址" }
        val url = scope.baseUrl.toHttpUrl()
        val encoded = scope.lanTlsCertificate.decodeBase64()?.toByteArray()
            ?: throw IllegalArgumentException("NAS 证书无效，请重新添加服务")
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(encoded.inputStream()) as X509Certificate
        // Initialising with a null KeyStore loads the platform's default CA set, and single()
        // requires it to offer exactly one X509TrustManager.
        val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .run { init(null as KeyStore?); trustManagers }
            .filterIsInstance<X509TrustManager>()
            .single()
        // Accepts the stored certificate as-is, otherwise falls back to the system trust store.
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                system.checkClientTrusted(chain, authType)
            }

            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                val server = chain.firstOrNull()
                // Only the leaf is compared, and when it matches, the rest of the chain is not
                // checked.
                if (server != null && matchesCertificate(certificate, server)) {
                    chain[0].checkValidity()
                } else {
                    system.checkServerTrusted(chain, authType)
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> =
                system.acceptedIssuers + certificate
        }
        // The current verifier is read from a throwaway build before it is replaced, so verifyPeer
        // can still delegate to it for other hosts.
        val defaultVerifier = builder.build().hostnameVerifier
        builder.sslSocketFactory(context(trustManager).socketFactory, trustManager)
            .hostnameVerifier { hostname, session ->
                verifyPeer(url, defaultVerifier, certificate, hostname, session)
            }
    }

    private fun context(trustManager: X509TrustManager): SSLContext =
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trustManager), null)
        }

    /**
     * The comparison uses full DER encodings, so a reissued certificate that carries the same key
     * still fails to match.
     */
    private fun matchesCertificate(expected: X509Certificate, presented: X509Certificate): Boolean =
        expected.encoded.contentEquals(presented.encoded)

    // The stored certificate is only honoured for the configured host and port.
    private fun verifyPeer(
        url: HttpUrl,
        defaultVerifier: HostnameVerifier,
        certificate: X509Certificate,
        hostname: String,
        session: SSLSession,
    ): Boolean {
        val presented = session.peerCertificates.firstOrNull() as? X509Certificate
        val exactCertificate = presented != null && matchesCertificate(certificate, presented)
        // For https without an explicit port, url.port is 443, and for this endpoint the hostname
        // check is skipped entirely in favour of the certificate match.
        if (hostname == url.host && session.peerPort == url.port) return exactCertificate
        // The pinned certificate shown for any other host or port is refused, so it cannot vouch
        // for a different endpoint.
        if (exactCertificate) return false
        return defaultVerifier.verify(hostname, session)
    }
}
