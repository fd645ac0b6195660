/*
 * Maps update channels to stored preference strings and display labels, and decides whether an
 * automatic update should be downloaded. automaticUpdateRequest turns ConfigStore settings into an
 * AutomaticUpdateRequest. The official path checks the caller's isCurrent callback before
 * fetching, again after fetching, and again after downloading, so a stale result is dropped.
 */
package io.github.dalranor.sunnytv.feature.update

import io.github.dalranor.sunnytv.core.storage.ConfigStore

import java.io.File

internal val UpdateChannel.preferenceValue: String
    get() = if (this == UpdateChannel.SERVER) "server" else "github"

internal val UpdateChannel.displayName: String
    get() = if (this == UpdateChannel.SERVER) "官网" else "GitHub"

/**
 * Any other string, including null, yields null, which makes automaticUpdateRequest return null.
 */
internal fun automaticDownloadChannel(value: String?): UpdateChannel? = when (value) {
    "server" -> UpdateChannel.SERVER
    "github" -> UpdateChannel.GITHUB
    else -> null
}

internal suspend fun prepareAutomaticGithubUpdate(
    enabled: Boolean,
    currentVersion: Long,
    latest: suspend () -> GithubUpdates.Release,
    download: suspend (GithubUpdates.Release) -> File?,
): File? {
    if (!enabled) return null
    val release = latest()
    // Only a strictly newer versionCode is downloaded; for example, current 120 with release 120
    // returns null.
    if (release.versionCode <= currentVersion) return null
    return download(release)
}

internal suspend fun prepareAutomaticOfficialUpdate(
    currentVersion: Long,
    request: AutomaticUpdateRequest,
    latest: suspend (githubOnly: Boolean) -> GithubUpdates.Release,
    isCurrent: () -> Boolean,
    download: suspend (GithubUpdates.Release, UpdateChannel) -> File?,
): File? {
    if (!isCurrent()) return null
    val release = latest(request.githubOnly)
    if (release.versionCode <= currentVersion || !isCurrent()) return null
    // The download still runs, but its file is returned only if isCurrent still holds after the
    // suspending call.
    return download(release, request.channel).takeIf { isCurrent() }
}

internal fun automaticUpdateRequest(store: ConfigStore): AutomaticUpdateRequest? {
    if (!store.githubAutomaticUpdates()) return null
    val channel = automaticDownloadChannel(store.automaticUpdateDownloadChannel()) ?: return null
    return AutomaticUpdateRequest(
        githubOnly = store.githubUpdateFallbackOnly(),
        channel = channel,
        revision = store.githubUpdatePreferenceRevision(),
    )
}
