/*
 * Builds a CloudDrive source configuration from login details and then walks its WebDAV folders so
 * one directory can become the new base URL. connection creates the config with a random id.
 * browse lists a directory through WebDavSource, keeps only direct child folders, and works out a
 * parent link and a path shown relative to root. selection accepts only pages that carry this
 * browser's id.
 */
package io.github.dalranor.sunnytv.source.clouddrive

import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.HttpPolicy
import io.github.dalranor.sunnytv.core.network.SafeHttp
import java.util.UUID

/**
 * WebDAV directory selection for a CloudDrive2 source.
 * Navigation reuses [WebDavSource.list].
 */
class DavFolderBrowser private constructor(
    private val config: SourceConfig,
    http: SafeHttp
) {
    private val source = WebDavSource(config, http)
    val root: String get() = config.baseUrl

    suspend fun browse(directory: String = root): DavFolderPage {
        val normalized = HttpPolicy.serverBase(directory)
        require(HttpPolicy.isScoped(normalized, root)) { "" }
        // Keeps only folders that are direct children of the current directory.
        val children = source.list(normalized)
            .filter { entry ->
                entry.isFolder && runCatching {
                    // An exception from any HttpPolicy call drops that entry instead of failing
                    // the whole page.
                    val path = HttpPolicy.serverBase(entry.path)
                    // For directory /dav/Movies/, the child /dav/Movies/2020/ leaves 2020 and is
                    // kept, while /dav/Movies/a/b/ leaves a/b and is dropped.
                    HttpPolicy.isScoped(path, normalized) && path != normalized &&
                        HttpPolicy.validate(path).rawPath
                            .removePrefix(HttpPolicy.validate(normalized).rawPath)
                            .trimEnd('/')
                            .let { it.isNotEmpty() && '/' !in it }
                }.getOrDefault(false)
            }
        // Root has no parent, and a parent resolving outside root is discarded, so it stays null
        // at the top.
        val parent = normalized.takeIf { it != root }
            ?.let { HttpPolicy.resolveReference(it, "../") }
            ?.takeIf { HttpPolicy.isScoped(it, root) }
        val base = HttpPolicy.validate(root).path
        val display = HttpPolicy.validate(normalized).path.removePrefix(base!!).trim('/')
            .let { if (it.isEmpty()) "/" else "/$it/" }
        return DavFolderPage(normalized, display, parent, children, config.id)
    }

    /**
     * Returns a copy of the configuration that changes only `baseUrl`.
     */
    fun selection(page: DavFolderPage): SourceConfig {
        // Each connection gets a fresh random id, so pages from another browser are rejected.
        require(page.sourceId == config.id && HttpPolicy.isScoped(page.directory, root)) {
            "请选择当前登录服务中的目录"
        }
        return config.copy(baseUrl = HttpPolicy.serverBase(page.directory))
    }

    companion object {
        fun connection(
            name: String,
            base: String,
            user: String,
            password: String,
            http: SafeHttp
        ): DavFolderBrowser = DavFolderBrowser(
            SourceConfig(
                id = UUID.randomUUID().toString(),
                kind = SourceKind.CLOUDDRIVE,
                name = name.trim().ifBlank { "CloudDrive2" },
                baseUrl = HttpPolicy.serverBase(base),
                username = user,
                secret = password
            ),
            http
        )
    }
}
