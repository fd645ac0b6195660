/*
 * Serializable request headers for a base URL, plus TLS and subtitle-signing flags.
 */
package io.github.dalranor.sunnytv.core.model

import java.io.Serializable

data class HeaderScope(
    val baseUrl: String,
    val headers: Map<String, String>,
    val lanTlsCertificate: String = "",
    val ugreenTls: Boolean = false,
    val fnosSubtitleSigning: Boolean = false
) : Serializable
