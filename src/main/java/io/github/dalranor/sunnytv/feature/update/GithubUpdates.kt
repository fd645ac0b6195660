package io.github.dalranor.sunnytv.feature.update

import android.content.Context
import io.github.dalranor.sunnytv.core.network.UpdateTransport
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * Releases published on GitHub, and the parts every update channel shares: the BUILD_INFO.txt
 * format, the checksum file beside each package and the checked download into the update cache.
 */
object GithubUpdates {
    private const val REPOSITORY = "dalranor/SunnyTV"
    const val RELEASES = "https://github.com/$REPOSITORY/releases/"

    /**
     * The release API address; the system property sunnytv.update.github points a run at another
     * one (a stand-in on loopback).
     */
    val API: String
        get() = System.getProperty("sunnytv.update.github")
            ?: "https://api.github.com/repos/$REPOSITORY/releases/latest"

    /** [size] is the package's length in bytes; [apk] is where the package is downloaded. */
    data class Release(
        val versionName: String,
        val versionCode: Long,
        val size: Long,
        val site: String,
        val apk: String,
        val channel: UpdateChannel = UpdateChannel.GITHUB,
    )

    /**
     * Reads BUILD_INFO.txt: one key=value per line, with versionName (1.2.3), versionCode and
     * size (of the package). The addresses are those of the GitHub release with that version.
     */
    fun parseLatestInfo(text: String): Release {
        val fields = text.lineSequence().map { it.trim() }.filter { '=' in it && !it.startsWith("#") }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        val versionName = fields["versionName"].orEmpty().removePrefix("v")
        val versionCode = fields["versionCode"]?.toLongOrNull() ?: 0L
        val size = fields["size"]?.toLongOrNull() ?: 0L
        require(versionName.isNotEmpty() && versionCode > 0 && size > 0) { "版本信息不完整" }
        return Release(
            versionName = versionName,
            versionCode = versionCode,
            size = size,
            site = "${RELEASES}tag/v$versionName",
            apk = "${RELEASES}download/v$versionName/SunnyTV-v$versionName.apk",
        )
    }

    /**
     * The latest GitHub release: the API's JSON names its assets, BUILD_INFO.txt among them, and
     * the package is the asset SunnyTV-v<versionName>.apk.
     */
    suspend fun latest(): Release {
        val (api, name) = transportForAsset(API)
        val json = JSONObject(text(api, name, 1024 * 1024))
        val list = json.getJSONArray("assets")
        val assets = (0 until list.length()).map { list.getJSONObject(it) }
            .associate { it.getString("name") to it.getString("browser_download_url") }
        val (info, infoName) = transportForAsset(checkNotNull(assets["BUILD_INFO.txt"]) { "发布中没有版本信息" })
        val release = parseLatestInfo(text(info, infoName, 16_384))
        val apk = checkNotNull(assets["SunnyTV-v${release.versionName}.apk"]) { "发布中没有安装包" }
        return release.copy(site = json.optString("html_url", release.site), apk = apk)
    }

    /** The folder holding the file at [url], and the file's name in it. */
    fun transportForAsset(url: String): Pair<UpdateTransport, String> =
        UpdateTransport(url.substringBeforeLast('/') + "/", "", "") to url.substringAfterLast('/')

    /** The SHA-256 that [name].sha256 in the same folder gives for [name], in lower case. */
    suspend fun expectedChecksum(transport: UpdateTransport, name: String): String {
        val digest = text(transport, "$name.sha256", 1024).trim().substringBefore(' ').lowercase()
        require(digest.matches(Regex("[0-9a-f]{64}"))) { "校验文件无效" }
        return digest
    }

    /**
     * Downloads [name] into cache/updates as github-<uuid>.apk, reporting whole percents below 100
     * while bytes arrive and 100 once all have arrived, then checks the SHA-256 against [digest]. A
     * failed or mismatching download leaves no file.
     */
    suspend fun downloadWithChecksum(
        context: Context,
        release: Release,
        transport: UpdateTransport,
        name: String,
        digest: String,
        onProgress: (Int) -> Unit,
    ): File {
        val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "github-${UUID.randomUUID()}.apk")
        val sha = MessageDigest.getInstance("SHA-256")
        try {
            var received = 0L
            var shown = -1
            file.outputStream().use { output ->
                transport.fetch(name, release.size) { buffer, size ->
                    output.write(buffer, 0, size.toInt())
                    sha.update(buffer, 0, size.toInt())
                    received += size
                    val percent = (received * 99 / release.size).toInt()
                    if (percent != shown) {
                        shown = percent
                        onProgress(percent)
                    }
                }
            }
            onProgress(100)
            val actual = sha.digest().joinToString("") { "%02x".format(it) }
            check(actual.equals(digest, ignoreCase = true)) { "安装包校验失败" }
            return file
        } catch (error: Throwable) {
            file.delete()
            throw error
        }
    }

    private suspend fun text(transport: UpdateTransport, name: String, limit: Long): String {
        val bytes = ByteArrayOutputStream()
        transport.fetch(name, limit) { buffer, size -> bytes.write(buffer, 0, size.toInt()) }
        return bytes.toString("UTF-8")
    }
}
