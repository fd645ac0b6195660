package io.github.dalranor.sunnytv.feature.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.HttpPolicy
import io.github.dalranor.sunnytv.core.network.UpdateTransport
import io.github.dalranor.sunnytv.core.storage.ConfigStore
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The WebDAV update channel and the hand-over of a package to the system installer. The WebDAV
 * folder is FOLDER inside the first CloudDrive2 source, with that source's account, laid out like
 * the official update root: latest/BUILD_INFO.txt and v<versionName>/SunnyTV-v<versionName>.apk
 * with its .sha256.
 */
class ExperimentalUpdater(private val context: Context) {

    /**
     * Downloads the package of the release in the WebDAV folder when it is newer than this build
     * (version code 120); null when there is no CloudDrive2 source or no newer release.
     */
    suspend fun download(): File? {
        val source = ConfigStore(context).sources().firstOrNull { it.kind == SourceKind.CLOUDDRIVE } ?: return null
        val root = HttpPolicy.serverBase(source.baseUrl) + FOLDER
        val info = ByteArrayOutputStream()
        UpdateTransport(root + "latest/", source.username, source.secret).fetch("BUILD_INFO.txt", 16_384) { buffer, size ->
            info.write(buffer, 0, size.toInt())
        }
        val release = GithubUpdates.parseLatestInfo(info.toString("UTF-8"))
        if (release.versionCode <= 120L) return null
        val name = "SunnyTV-v${release.versionName}.apk"
        val transport = UpdateTransport(root + "v${release.versionName}/", source.username, source.secret)
        val digest = GithubUpdates.expectedChecksum(transport, name)
        return GithubUpdates.downloadWithChecksum(context, release, transport, name, digest) {}
    }

    /**
     * Opens the system installer for [file]. On Android O and later, while this app may not yet
     * install packages, the permission screen opens instead; the callers install again on return.
     */
    fun install(file: File) {
        val intent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            } else {
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.updates", file), PACKAGE_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private companion object {
        const val FOLDER = "SunnyTV/"
        const val PACKAGE_TYPE = "application/vnd.android.package-archive"
    }
}
