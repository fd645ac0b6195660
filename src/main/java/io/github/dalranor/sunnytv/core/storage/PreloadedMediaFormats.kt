package io.github.dalranor.sunnytv.core.storage

import android.util.Base64
import io.github.dalranor.sunnytv.core.model.SourceConfig
import java.security.MessageDigest

/**
 * Ids, URL and user names are hashed, so keys hold none raw. A blank version id becomes null.
 */
fun formatVersionKey(
    source: SourceConfig,
    mediaId: String,
    versionId: String?,
): FormatVersionKey = FormatVersionKey(
    item = FormatItemKey(
        sourceId = formatDigest(source.id),
        itemId = formatDigest(
            source.kind.name,
            source.embyProfile.name,
            source.baseUrl,
            source.userId,
            source.username,
            mediaId,
        ),
    ),
    versionId = versionId?.takeIf { it.isNotBlank() }?.let(::formatDigest),
)

fun formatDigest(vararg parts: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    parts.forEach { part ->
        digest.update(part.toByteArray(Charsets.UTF_8))
        // Zero byte separates the parts so that different splits hash differently
        digest.update(0)
    }
    // The 32-byte SHA-256 result encodes to 43 URL-safe characters, with no padding or line break.
    return Base64.encodeToString(
        digest.digest(),
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    )
}
