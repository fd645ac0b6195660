/*
 * Turns an edit form into a SourceEditPlan, then checks that plan before it is saved. prepare does
 * no network work: it normalizes the name, normalizes the old and new addresses per source kind,
 * decides whether the connection changed, and demands a password where a new login will be needed.
 * verify takes that plan and skips the network when nothing changed. Otherwise it logs in, lists
 * the drive or loads channels to prove the new settings work, and keeps the original source id.
 */
package io.github.dalranor.sunnytv.source

import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.HttpPolicy
import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.source.clouddrive.WebDavSource
import io.github.dalranor.sunnytv.source.emby.EmbySource
import io.github.dalranor.sunnytv.source.fnos.FnosSource
import io.github.dalranor.sunnytv.source.iptv.LiveTvSource
import okhttp3.HttpUrl.Companion.toHttpUrl

object SourceEditor {
    fun prepare(
        original: SourceConfig,
        name: String,
        base: String,
        user: String,
        password: String?,
    ): SourceEditPlan {
        val trimmedUser = user.trim()
        // A blank name falls back to a default. The isUgreen, isJellyfin and isFnos flags are
        // checked before the kind, so a flagged EMBY source gets its flag's default rather than
        // "Emby".
        val normalizedName = name.trim().ifBlank {
            when {
                original.isUgreen -> "绿联云"
                original.isJellyfin -> "Jellyfin"
                original.isFnos -> "飞牛影视"
                original.kind == SourceKind.EMBY -> "Emby"
                original.kind == SourceKind.IPTV -> "TV 直播"
                else -> "CloudDrive2"
            }
        }
        // The stored address is normalized the same way as the new one, so a purely textual
        // difference is not counted as a change. Any other kind fails here before anything is
        // compared.
        val originalBase = when (original.kind) {
            SourceKind.EMBY,
            SourceKind.CLOUDDRIVE,
            -> HttpPolicy.serverBase(original.baseUrl).toHttpUrl().toString()
            SourceKind.FNOS -> FnosSource.connectionBase(original.baseUrl)
            SourceKind.IPTV -> original.baseUrl
            else -> throw IllegalArgumentException("此来源暂不支持编辑")
        }
        val newBase = when (original.kind) {
            SourceKind.EMBY -> {
                val embyBase = HttpPolicy.serverBase(base).toHttpUrl().toString()
                // If the typed address normalizes to the stored base, the stored base is kept as
                // is. Otherwise the profile-specific connection base is built from the raw input.
                if (embyBase == originalBase) originalBase else EmbySource.connectionBase(base, original.embyProfile).toHttpUrl().toString()
            }
            SourceKind.CLOUDDRIVE -> HttpPolicy.serverBase(base).toHttpUrl().toString()
            SourceKind.FNOS -> FnosSource.connectionBase(base)
            SourceKind.IPTV -> {
                val iptvBase = base.trim()
                // For IPTV the trimmed address is kept verbatim and only checked against the HTTP
                // policy.
                HttpPolicy.validate(iptvBase)
                iptvBase
            }
            else -> throw IllegalArgumentException("此来源暂不支持编辑")
        }
        if (original.isMediaServer) {
            // A changed address or user needs a password, because verify will log in again with
            // plan.loginPassword.
            if ((newBase != originalBase || trimmedUser != original.username) && password == null) {
                throw IllegalArgumentException("修改服务地址或账号时，请重新输入媒体库密码")
            }
            if (password == null) {
                // With no password this is a rename only: the connection fields stay untouched and
                // connectionChanged is false, so verify skips the network.
                return SourceEditPlan(original, original.copy(name = normalizedName), false)
            }
            // With a password, secret and userId are cleared and connectionChanged is forced true.
            // verify therefore always logs in again, even when the address and user are unchanged.
            return SourceEditPlan(
                original = original,
                candidate = original.copy(
                    name = normalizedName,
                    baseUrl = newBase,
                    username = trimmedUser,
                    secret = "",
                    userId = "",
                ),
                connectionChanged = true,
                loginPassword = password,
            )
        }
        if (
            original.kind == SourceKind.CLOUDDRIVE &&
            password == null &&
            (newBase != originalBase || trimmedUser != original.username)
        ) {
            throw IllegalArgumentException("修改服务地址或账号时，请重新输入 WebDAV 密码")
        }
        // For CloudDrive a null password keeps the old secret. Other kinds take only the new name
        // and base.
        val candidate = if (original.kind == SourceKind.CLOUDDRIVE) {
            original.copy(
                name = normalizedName,
                baseUrl = newBase,
                username = trimmedUser,
                secret = password ?: original.secret,
            )
        } else {
            original.copy(name = normalizedName, baseUrl = newBase)
        }
        val connectionChanged = when (original.kind) {
            // Example: with the same base and user but a new password, the secrets differ, so this
            // is true and verify lists the share using the new secret.
            SourceKind.CLOUDDRIVE -> newBase != originalBase || trimmedUser != original.username || candidate.secret != original.secret
            else -> newBase != originalBase
        }
        return SourceEditPlan(original, candidate, connectionChanged)
    }

    suspend fun verify(
        plan: SourceEditPlan,
        http: SafeHttp,
        deviceId: String,
    ): VerifiedSourceEdit {
        // An unchanged plan is saved as is, without any network call.
        if (!plan.connectionChanged) return VerifiedSourceEdit(plan.candidate)
        val candidate = plan.candidate
        return when (candidate.kind) {
            SourceKind.EMBY -> {
                // The login returns a fresh config. Its id is replaced with the original's, so the
                // edit updates the existing entry instead of creating a new one.
                val verified = EmbySource.login(
                    baseUrl = candidate.baseUrl,
                    sourceName = candidate.name,
                    username = candidate.username,
                    password = requireNotNull(plan.loginPassword),
                    http = http,
                    deviceId = deviceId,
                    profile = candidate.embyProfile,
                ).copy(id = plan.original.id)
                if (verified.isUgreen) {
                    val source = EmbySource(verified, http, deviceId)
                    // A successful login to a Ugreen server is not enough: an empty list of views
                    // is rejected with a message.
                    if (source.views().isEmpty()) {
                        throw IllegalArgumentException("已登录绿联云，但没有可访问的媒体库，请先在影视中心配置媒体库和用户权限")
                    }
                }
                VerifiedSourceEdit(verified)
            }
            SourceKind.CLOUDDRIVE -> {
                // The listing itself is the check. Its result is discarded, and any failure
                // propagates to the caller.
                WebDavSource(candidate, http).list()
                VerifiedSourceEdit(candidate)
            }
            SourceKind.FNOS -> {
                VerifiedSourceEdit(
                    FnosSource.login(
                        base = candidate.baseUrl,
                        name = candidate.name,
                        username = candidate.username,
                        password = requireNotNull(plan.loginPassword),
                        http = http,
                        deviceId = deviceId,
                    ).copy(id = plan.original.id),
                )
            }
            SourceKind.IPTV -> {
                // The channels are loaded now, so the caller receives them together with the
                // config.
                VerifiedSourceEdit(candidate, LiveTvSource(candidate, http).channels())
            }
            else -> throw IllegalArgumentException("此来源暂不支持编辑")
        }
    }
}
