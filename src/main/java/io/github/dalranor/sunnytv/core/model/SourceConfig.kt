/*
 * Holds one source's connection settings and derives every capability flag from its kind and Emby
 * profile only, never from URL or credentials.
 */
package io.github.dalranor.sunnytv.core.model

import java.io.Serializable

data class SourceConfig(
    val id: String,
    val kind: SourceKind,
    val name: String,
    val baseUrl: String,
    val userId: String = "",
    val username: String = "",
    val secret: String = "",
    val embyProfile: EmbyProfile = EmbyProfile.STANDARD,
    val serverId: String = "",
    val lanTlsCertificate: String = "",
) : Serializable {
    val isUgreen: Boolean
        get() = kind == SourceKind.EMBY && embyProfile == EmbyProfile.UGREEN

    val isJellyfin: Boolean
        get() = kind == SourceKind.EMBY && embyProfile == EmbyProfile.JELLYFIN

    val isFnos: Boolean
        get() = kind == SourceKind.FNOS

    /**
     * True for EMBY of any profile and for FNOS; CLOUDDRIVE and IPTV are not media servers.
     */
    val isMediaServer: Boolean
        get() = kind == SourceKind.EMBY || isFnos

    val supportsSubtitleSearch: Boolean
        get() = kind == SourceKind.EMBY && !isUgreen

    val supportsMetadataRefresh: Boolean
        get() = kind == SourceKind.EMBY && !isUgreen
}
