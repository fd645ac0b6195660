/*
 * Runs a small HTTP/1.1 server on a loopback or site-local address, handling one connection at a
 * time. It serves an upload page and accepts one font body per POST, passing it to receive with a
 * cleaned file name. Construction binds a port chosen by the system, schedules expiry and starts a
 * daemon worker thread that loops over accept and handle, closing each connection after its
 * response. Each request must carry a 48-hex-character path token and the exact Host value, and
 * that token is also the page's script nonce. close() can be called by the caller, the expiry task
 * or the worker, and repeated calls are harmless.
 */
package io.github.dalranor.sunnytv.core.network

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves a font upload page on a local address and passes each uploaded font to [receive].
 */
class FontUploadServer(
    address: InetAddress,
    private val maxBytes: Long,
    private val english: Boolean = false,
    private val dark: Boolean = false,
    color: String = "blue",
    corner: String = "default",
    private val lifetimeMillis: Long = 10 * 60_000L,
    private val receive: (InputStream, String) -> Unit,
    private val onExpired: () -> Unit = {},
) : Closeable {
    // Set once by the first close(); the accept loop and the expiry task both check it.
    private val closed = AtomicBoolean(false)
    // Holds the connection being served so close() can close it and end a blocked read or write.
    @Volatile private var active: Socket? = null
    // Names outside the list fall back to "blue", so only listed values reach the HTML attribute
    // in page().
    private val color = if (color in setOf("blue", "celadon", "green", "violet", "rose", "brick", "amber", "mustard", "indigo", "slate")) color else "blue"
    private val corner = if (corner in setOf("tight", "default", "round")) corner else "default"
    // Masking with 0xFF keeps negative bytes as two hex digits, so a byte of -1 becomes "ff"; 24
    // bytes give 48 characters.
    private val token = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    private val path = "/$token"
    private val server = ServerSocket().apply {
        require(address.isSiteLocalAddress || address.isLoopbackAddress) { "A local network address is required" }
        // The ceiling of 67,108,864 is 64 MiB, and the 600,000 ms lifetime cap equals the default
        // of ten minutes.
        require(maxBytes in 1..67_108_864L && lifetimeMillis in 1..600_000L)
        reuseAddress = false
        // Port 0 lets the system pick a free port, and the backlog is 2.
        bind(InetSocketAddress(address, 0), 2)
        // Wake the accept loop periodically so it notices close().
        soTimeout = 1_000
    }
    private val host = "${address.hostAddress}:${server.localPort}"
    val url = "http://$host$path"
    val isClosed get() = closed.get()
    private val expiryExecutor = Executors.newSingleThreadScheduledExecutor { Thread(it, "SunnyTV-font-upload-expiry").apply { isDaemon = true } }
    // Fires once; onExpired runs only if the server is still open, and any exception it throws is
    // swallowed before close().
    private val expiration = expiryExecutor.schedule({ if (!closed.get()) { runCatching(onExpired); close() } }, lifetimeMillis, TimeUnit.MILLISECONDS)
    // Declared last so every field that listen() reads is set before the thread starts.
    private val worker = Thread(::listen, "SunnyTV-font-upload").apply { isDaemon = true; start() }

    private fun listen() {
        try {
            while (!closed.get()) {
                // The one-second accept timeout lands here, so closed is checked again about once
                // a second.
                val socket = try { server.accept() } catch (_: SocketTimeoutException) { continue }
                socket.use {
                    if (closed.get()) return@use
                    active = it
                    // close() may have run before it could see this socket.
                    if (closed.get()) return@use
                    // Drop peers that keep the connection open for too long.
                    var timeout: ScheduledFuture<*>? = null
                    try {
                        // Caps the whole connection at 120 seconds, while the 10-second soTimeout
                        // limits each single read; either one makes the pending I/O throw into the
                        // catch below.
                        timeout = expiryExecutor.schedule({ runCatching(it::close) }, 120, TimeUnit.SECONDS)
                        it.soTimeout = 10_000; handle(it)
                    } catch (_: Exception) {
                        // Covers any failure in handle, including a receive that throws or stops
                        // reading early; runCatching is there because the socket may already be
                        // closed.
                        runCatching { respond(it, 400, "text/plain; charset=utf-8", message("Upload failed. Choose a valid TTF, OTF or TTC font.", "上传失败，请选择有效的 TTF、OTF 或 TTC 字体。").toByteArray()) }
                    } finally {
                        // Cancels the 120-second timer so it does not stay queued in the executor
                        // after the connection ends.
                        timeout?.cancel(false)
                        active = null
                    }
                }
            }
        } catch (_: Exception) {
        } finally { close() }
    }

    private fun handle(socket: Socket) {
        // The header parser and ExactLengthInput get this same buffered stream, so body bytes read
        // ahead with the headers are still there for the body.
        val input = socket.getInputStream().let { it as? BufferedInputStream ?: BufferedInputStream(it) }
        val request = FontUploadRequest.read(input)
        // A wrong token or an unexpected Host gets 404, with no hint that the path exists.
        if (request.headers["host"] != host || request.target !in setOf(path, "$path/font")) {
            respond(socket, 404, "text/plain", ByteArray(0)); return
        }
        // A request with no Origin header passes, but one with any other origin gets 403.
        request.headers["origin"]?.let {
            if (it != "http://$host") { respond(socket, 403, "text/plain", ByteArray(0)); return }
        }
        when {
            request.method == "GET" && request.target == path -> {
                respond(socket, 200, "text/html; charset=utf-8", page().toByteArray())
            }
            request.method == "POST" && request.target == "$path/font" -> {
                val length = request.headers["content-length"]?.toLongOrNull()
                // Missing, non-numeric or zero lengths all give 413, e.g. "abc" parses to null.
                // Any Transfer-Encoding header is refused, so the body length comes only from
                // Content-Length.
                if (length == null || length !in 1..maxBytes || request.headers.containsKey("transfer-encoding")) {
                    respond(socket, 413, "text/plain; charset=utf-8", message("Font must be between 1 byte and 64 MB.", "字体文件大小须为 1 字节至 64 MB。").toByteArray()); return
                }
                // Parameters after ';' are ignored, so "application/octet-stream; x=1" passes.
                if (request.headers["content-type"]?.substringBefore(';')?.trim() != "application/octet-stream") {
                    respond(socket, 415, "text/plain", ByteArray(0)); return
                }
                // A missing header becomes an empty name and fails the extension check.
                // "a/b\c.ttf" becomes "c.ttf". The 120-character cut comes first, so a longer name
                // can lose its extension and get 415.
                val name = URLDecoder.decode(request.headers["x-font-name"].orEmpty(), "UTF-8")
                    .substringAfterLast('/').substringAfterLast('\\')
                    .filterNot(Char::isISOControl).take(120)
                // With no dot the extension is "", which is rejected; matching ignores case, so
                // "Font.TTF" passes.
                if (name.substringAfterLast('.', "").lowercase(Locale.ROOT) !in setOf("ttf", "otf", "ttc")) {
                    respond(socket, 415, "text/plain; charset=utf-8", message("Choose a TTF, OTF or TTC font.", "请选择 TTF、OTF 或 TTC 字体。").toByteArray()); return
                }
                val body = ExactLengthInput(input, length)
                receive(body, name)
                // If receive returns before reading all length bytes, this throws, and listen
                // replies 400 instead of 200.
                require(body.remaining == 0L) { "Incomplete font upload" }
                respond(socket, 200, "text/plain; charset=utf-8", message("Font imported. You can close this page.", "字体已导入，可以关闭此页面。").toByteArray())
            }
            else -> respond(socket, 405, "text/plain", ByteArray(0))
        }
    }

    private fun message(english: String, chinese: String) = if (this.english) english else chinese
    // The script checks the file size against maxBytes before it posts to location.pathname +
    // '/font', which is path/font.
    private fun page() = """<!doctype html><html lang="${if (english) "en" else "zh-CN"}" data-theme="${if (dark) "dark" else "light"}" data-material="soft" data-color="$color" data-corner="$corner"><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
            <title>SunnyTV · ${message("Font upload", "上传字体")}</title><style>$FONT_UPLOAD_PAGE_CSS</style>
            <div class="upload-page"><main class="panel panel-pad"><header class="panel-head"><h1>SunnyTV · ${message("Font upload", "上传字体")}</h1></header><p>${message("Choose your own TTF, OTF or TTC font (up to 64 MB). It is saved only on the device running SunnyTV. Keep its upload dialog open.", "选择自己的 TTF、OTF 或 TTC 字体（最大 64 MB）。文件仅保存在运行 SunnyTV 的设备上，请保持上传窗口打开。")}</p>
            <form id="form" class="upload-form"><div class="field"><label for="font">TTF / OTF / TTC</label><input id="font" class="input" type="file" accept=".ttf,.otf,.ttc" required></div><button id="send" class="btn primary">${message("Upload font", "上传字体")}</button></form><p id="status" role="status"></p></main></div>
            <script nonce="$token">const form=document.getElementById('form'),file=document.getElementById('font'),button=document.getElementById('send'),status=document.getElementById('status');form.onsubmit=async e=>{e.preventDefault();const f=file.files[0];if(!f||!f.size||f.size>$maxBytes){status.textContent='${message("Choose a nonempty font up to 64 MB.", "请选择非空且不超过 64 MB 的字体。")}';return;}button.disabled=true;status.textContent='${message("Uploading…", "正在上传…")}';try{const r=await fetch(location.pathname+'/font',{method:'POST',headers:{'Content-Type':'application/octet-stream','X-Font-Name':encodeURIComponent(f.name)},body:f});status.textContent=await r.text();if(r.ok)form.reset();}catch(_){status.textContent='${message("Connection closed. Reopen the font upload dialog in SunnyTV.", "连接已关闭，请在 SunnyTV 中重新打开上传窗口。")}';}finally{button.disabled=false;}};</script></html>""".trimIndent()

    private fun respond(socket: Socket, status: Int, type: String, bytes: ByteArray) {
        // Status codes not listed here, such as 400, get "Bad Request".
        val reason = when (status) { 200 -> "OK"; 403 -> "Forbidden"; 404 -> "Not Found"; 405 -> "Method Not Allowed"; 413 -> "Payload Too Large"; 415 -> "Unsupported Media Type"; else -> "Bad Request" }
        val output = socket.getOutputStream()
        // script-src allows only the nonce that page() puts on its inline script, and connect-src
        // 'self' allows that script's fetch back to this host.
        output.write("HTTP/1.1 $status $reason\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nReferrer-Policy: no-referrer\r\nContent-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; script-src 'nonce-$token'; connect-src 'self'; frame-ancestors 'none'; base-uri 'none'; form-action 'self'\r\n\r\n".toByteArray(Charsets.US_ASCII))
        output.write(bytes)
        output.flush()
    }

    override fun close() {
        // Only the first caller wins this swap, so the executor is shut down once; closing the
        // sockets again is harmless.
        val completedClose = closed.compareAndSet(false, true)
        runCatching { server.close() }
        runCatching { active?.close() }
        // Stops the pending expiry task and any per-connection timer.
        if (completedClose) expiryExecutor.shutdownNow()
    }
}
