/*
 * Lists and plays files of a CloudDrive2 WebDAV share. list sends a depth-1 PROPFIND for a folder
 * inside the base address. nodes turns the multistatus XML into DavNode values, and list maps them
 * to MediaEntry rows after dropping the folder itself. playback checks that an entry belongs to
 * this source, follows a .strm through StrmResolver and returns a PlaybackRequest. That request
 * carries the same HeaderScope that was built once at construction and used for every request
 * here.
 */
package io.github.dalranor.sunnytv.source.clouddrive

import io.github.dalranor.sunnytv.core.model.HeaderScope
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaLogic
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.network.HttpPolicy
import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.core.network.SourceException
import io.github.dalranor.sunnytv.core.network.bytesWithUrl
import io.github.dalranor.sunnytv.source.strm.StrmParser
import io.github.dalranor.sunnytv.source.strm.StrmResolver
import java.net.URLDecoder
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Element

/**
 * CloudDrive2 over WebDAV: lists one folder at a time (PROPFIND, depth 1) and plays a file straight
 * from its WebDAV address. The account goes as Basic auth, only to addresses inside the source's
 * base folder.
 */
class WebDavSource(
    private val config: SourceConfig,
    private val http: SafeHttp,
) {
    /**
     * The Authorization header is added only when a username or a secret is set; when both are
     * empty the scope carries no headers at all.
     */
    val scope = HeaderScope(
        config.baseUrl,
        if (config.username.isEmpty() && config.secret.isEmpty()) emptyMap()
        else mapOf("Authorization" to Credentials.basic(config.username, config.secret, Charsets.UTF_8)),
        config.lanTlsCertificate,
    )

    init {
        require(config.kind == SourceKind.CLOUDDRIVE) { "不是 CloudDrive2 来源" }
    }

    /** The folders and files directly inside [directory], which must lie inside the source. */
    suspend fun list(directory: String = config.baseUrl): List<MediaEntry> {
        val folder = HttpPolicy.serverBase(directory)
        require(HttpPolicy.isScoped(folder, config.baseUrl)) { "请选择当前 CloudDrive2 来源中的目录" }
        // Depth 1 asks for the folder and its direct members only. The body requests just the
        // three properties that nodes reads.
        val request = Request.Builder().url(folder).header("Depth", "1")
            .method("PROPFIND", PROPFIND.toRequestBody(XML)).build()
        // The body read is given a limit of 8 MiB, and relative hrefs are resolved against the URL
        // the answer reports rather than the folder string.
        val answer = http.scopedClient(scope).bytesWithUrl(request, 8L * 1024 * 1024)
        // A depth-1 answer also describes the folder itself. Paths are compared without trailing
        // slashes, so /dav/Movies/ and /dav/Movies both match and that entry is dropped.
        val self = HttpPolicy.validate(folder).path.trimEnd('/')
        return nodes(answer.bytes, answer.url)
            .filter { HttpPolicy.validate(it.url).path.trimEnd('/') != self }
            .map { node ->
                MediaEntry(
                    id = node.url,
                    sourceId = config.id,
                    title = node.name,
                    type = if (node.directory) "Folder" else "Video",
                    isFolder = node.directory,
                    path = node.url,
                )
            }
    }

    /**
     * Plays [entry] from its WebDAV address, or a .strm from the address it holds (read through
     * this source's client); the MIME type comes from the played file's extension.
     */
    suspend fun playback(entry: MediaEntry): PlaybackRequest {
        require(entry.sourceId == config.id && !entry.isFolder && HttpPolicy.isScoped(entry.path, config.baseUrl)) {
            "请选择当前 CloudDrive2 来源中的文件"
        }
        val url = if (StrmParser.looksLikeStrm(entry.path)) StrmResolver(http.scopedClient(scope)).resolve(entry.path) else entry.path
        // The extension comes from the last path segment of the played address, which is the .strm
        // target when there was one. /dav/Films/a.b.mkv gives mkv, and a name without a dot gives
        // an empty string.
        val extension = HttpPolicy.validate(url).path.substringAfterLast('/').substringAfterLast('.', "")
        return PlaybackRequest(
            config.id, url, entry.title,
            mimeType = MediaLogic.mime(extension),
            scope = scope,
            itemKey = entry.key,
        )
    }

    companion object {
        private val XML = "application/xml; charset=utf-8".toMediaType()
        private const val DAV = "DAV:"
        private const val PROPFIND = """<?xml version="1.0" encoding="utf-8"?>
<d:propfind xmlns:d="DAV:"><d:prop><d:displayname/><d:resourcetype/><d:getcontentlength/></d:prop></d:propfind>"""

        /** The responses of a PROPFIND multistatus body, their hrefs resolved against [base]. */
        internal fun nodes(body: ByteArray, base: String): List<DavNode> {
            val document = try {
                DocumentBuilderFactory.newInstance().apply {
                    // The DAV: lookups below match by namespace URI, so they work whatever prefix
                    // the server uses in place of d:.
                    isNamespaceAware = true
                    isExpandEntityReferences = false
                }.newDocumentBuilder().parse(body.inputStream())
            } catch (e: Exception) {
                throw SourceException("WebDAV 目录返回的内容无法解析，请检查地址是否为 CloudDrive2 WebDAV")
            }
            val responses = document.getElementsByTagNameNS(DAV, "response")
            return (0 until responses.length).mapNotNull { index ->
                val response = responses.item(index) as Element
                val href = response.child("href")?.textContent?.trim().orEmpty()
                if (href.isEmpty()) return@mapNotNull null
                val url = runCatching { HttpPolicy.resolveReference(base, href) }.getOrNull()
                    ?: return@mapNotNull null
                val directory = response.child("collection") != null
                val name = response.child("displayname")?.textContent?.trim().orEmpty().ifEmpty {
                    // Without a displayname, the last segment of the href is URL-decoded. The plus
                    // is escaped first because URLDecoder reads + as a space, so a+b.mkv/ stays
                    // a+b.mkv.
                    URLDecoder.decode(href.trimEnd('/').substringAfterLast('/').replace("+", "%2B"), "UTF-8")
                }
                DavNode(url, name, directory, response.child("getcontentlength")?.textContent?.trim()?.toLongOrNull())
            }
        }

        /**
         * Finds the first element with this local name in the DAV namespace at any depth below the
         * element, not only a direct child. This is how the collection marker inside resourcetype
         * is found.
         */
        private fun Element.child(name: String): Element? =
            getElementsByTagNameNS(DAV, name).let { if (it.length > 0) it.item(0) as Element else null }
    }
}
