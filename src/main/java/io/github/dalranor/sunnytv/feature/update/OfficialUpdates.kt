/*
 * Resolves and downloads app update releases, preferring the official server and falling back to
 * GitHub. latest goes through resolveLatest, which asks the server first and switches to GitHub on
 * any failure except cancellation. serverLatest fetches a short build-info text and rewrites its
 * APK path under ROOT. download re-resolves the release on the chosen channel and requires it to
 * match the caller's selection. It then hands a checksum-verified download to one shared
 * coordinator.
 */
package io.github.dalranor.sunnytv.feature.update

import android.content.Context
import io.github.dalranor.sunnytv.core.network.UpdateTransport
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object OfficialUpdates {
  const val WEBSITE = "https://tv-site.example/"
  const val QUARK = "https://pan.quark.cn/s/example"
  /** The system property sunnytv.update.root points a run at another root (a stand-in on loopback). */
  val ROOT: String get() = System.getProperty("sunnytv.update.root") ?: "https://tv-site.example/updates/"
  /**
   * One coordinator serves every download call, keyed by UpdateArtifactIdentity.
   */
  private val downloads = UpdateDownloadCoordinator()

  internal fun parseInfo(text: String): GithubUpdates.Release {
    val parsed = GithubUpdates.parseLatestInfo(text)
    // Keeps the parsed version fields but points site, apk and channel at the official server;
    // versionName 1.2.3 yields ROOT + "v1.2.3/SunnyTV-v1.2.3.apk".
    return parsed.copy(
      site = WEBSITE,
      apk =
        "${ROOT}v${parsed.versionName}/SunnyTV-v${parsed.versionName}.apk",
      channel = UpdateChannel.SERVER,
    )
  }

  private suspend fun serverLatest(): GithubUpdates.Release {
    // The 12-second limit covers fetch and parse together; on timeout result is null and
    // checkNotNull throws, which resolveLatest treats as a server failure.
    val result = withTimeoutOrNull(12_000) {
      withContext(Dispatchers.IO) {
        val bytes = ByteArrayOutputStream()
        // Each chunk the transport delivers is appended here, and the whole text is decoded as
        // UTF-8 only after fetch returns.
        UpdateTransport(ROOT + "latest/", "", "").fetch(
          "BUILD_INFO.txt",
          16_384,
        ) { buffer, size ->
          bytes.write(buffer, 0, size.toInt())
        }
        parseInfo(bytes.toString("UTF-8"))
      }
    }
    return checkNotNull(result) { "官方服务器检查超时" }
  }

  // Falls back to GitHub when the official server fails.
  internal suspend fun resolveLatest(
    githubOnly: Boolean,
    server: suspend () -> GithubUpdates.Release,
    github: suspend () -> GithubUpdates.Release,
  ): GithubUpdates.Release {
    if (githubOnly) return github()
    return try {
      server()
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      github()
    }
  }

  suspend fun latest(githubOnly: Boolean = false): GithubUpdates.Release =
    resolveLatest(
      githubOnly = githubOnly,
      server = { serverLatest() },
      github = { GithubUpdates.latest() },
    )

  /**
   * Both code and name must match; an equal code with a different name counts as another release.
   */
  internal fun sameRelease(
    selected: GithubUpdates.Release,
    available: GithubUpdates.Release,
  ): Boolean =
    selected.versionCode == available.versionCode &&
      selected.versionName == available.versionName

  suspend fun download(
    context: Context,
    selected: GithubUpdates.Release,
    channel: UpdateChannel,
    onProgress: (Int) -> Unit = {},
  ): File {
    // Fetching again catches a channel that has moved on or not yet synced since the user chose
    // selected; require then throws IllegalArgumentException.
    val latest =
      when (channel) {
        UpdateChannel.GITHUB -> GithubUpdates.latest()
        else -> serverLatest()
      }
    require(sameRelease(selected, latest)) { "此下载渠道版本已变化或尚未同步，请重新检查或选择其他渠道" }
    val name = "SunnyTV-v${latest.versionName}.apk"
    val transport =
      if (channel == UpdateChannel.GITHUB) {
        GithubUpdates.transportForAsset(latest.apk).first
      } else {
        UpdateTransport(ROOT + "v${latest.versionName}/", "", "")
      }
    val digest = GithubUpdates.expectedChecksum(transport, name)
    // Concurrent downloads of the same artifact within one install share a single job.
    val scope = "${context.packageName}\u0000${context.cacheDir.absolutePath}"
    val identity = UpdateArtifactIdentity(scope, latest.versionName, latest.versionCode, digest)
    return downloads.withDownload(identity) {
      GithubUpdates.downloadWithChecksum(context, latest, transport, name, digest, onProgress)
    }
  }
}
