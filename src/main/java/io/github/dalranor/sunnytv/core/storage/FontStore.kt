package io.github.dalranor.sunnytv.core.storage

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID

/**
 * Fonts the user brings in (picked on the device or uploaded from a phone), kept under the app's
 * files in `fonts/`. Each is stored once by content as `<hash>.<ttf|otf|ttc>`; that file name is its
 * id, and a `<id>.label` file beside it holds the name shown for it.
 */
object FontStore {
    /** Largest font accepted: 64 MB, as the import and upload messages say. */
    const val MAX_BYTES = 64L * 1024 * 1024

    data class Font(val id: String, val label: String, val file: File)

    private val idPattern = Regex("[0-9a-f]{32}\\.(ttf|otf|ttc)")

    fun directory(context: Context): File = File(context.filesDir, "fonts")

    /** Imports the font behind a picked document; returns its id and label. */
    fun import(context: Context, uri: Uri): Pair<String, String> {
        val resolver = context.contentResolver
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()
        val input = resolver.openInputStream(uri) ?: throw IOException("Cannot open font")
        return input.use { import(context, it, name) }
    }

    /**
     * Reads a TrueType, OpenType or collection font from [input] to its end (at most [MAX_BYTES])
     * and stores it; [name] is the file name it came with. Returns its id and label. Anything that
     * does not start like a font, or is too long, throws and leaves nothing behind.
     */
    fun import(context: Context, input: InputStream, name: String): Pair<String, String> {
        val directory = directory(context).apply { mkdirs() }
        val temporary = File(directory, "import-${UUID.randomUUID()}.tmp")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val head = ByteArray(12)
            var total = 0L
            temporary.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (total < head.size) {
                        buffer.copyInto(head, total.toInt(), 0, minOf(read, head.size - total.toInt()))
                    }
                    total += read
                    require(total <= MAX_BYTES) { "字体文件超过 64 MB" }
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
            require(total >= head.size) { "不是有效的字体文件" }
            val extension = extension(head) ?: throw IllegalArgumentException("不是有效的 TTF / OTF / TTC 字体")
            val hash = digest.digest().take(16).joinToString("") { "%02x".format(it.toInt() and 0xff) }
            val id = "$hash.$extension"
            val label = label(name)
            synchronized(this) {
                val target = File(directory, id)
                if (target.exists()) temporary.delete()
                else if (!temporary.renameTo(target)) throw IOException("Cannot store font")
                File(directory, "$id.label").writeText(label)
            }
            return id to label
        } finally {
            temporary.delete()
        }
    }

    /** The imported fonts, newest first. */
    fun list(context: Context): List<Font> =
        directory(context).listFiles().orEmpty()
            .filter { it.isFile && idPattern.matches(it.name) }
            .sortedByDescending(File::lastModified)
            .map { Font(it.name, storedLabel(it), it) }

    /** The stored file of font [id], or null when there is none (or [id] is not a font id). */
    fun file(context: Context, id: String): File? =
        id.takeIf(idPattern::matches)?.let { File(directory(context), it) }?.takeIf(File::isFile)

    private fun storedLabel(file: File): String =
        runCatching { File(file.parentFile, "${file.name}.label").readText().trim() }.getOrNull()
            ?.takeIf(String::isNotEmpty) ?: file.name

    // sfnt version 1.0, "true" (old Apple TrueType), "OTTO" (CFF OpenType) or "ttcf" (collection).
    private fun extension(head: ByteArray): String? = when (String(head, 0, 4, Charsets.ISO_8859_1)) {
        "\u0000\u0001\u0000\u0000", "true" -> "ttf"
        "OTTO" -> "otf"
        "ttcf" -> "ttc"
        else -> null
    }

    private fun label(name: String): String {
        val base = name.substringAfterLast('/').substringAfterLast('\\')
            .filterNot(Char::isISOControl).trim()
        val stem = base.substringBeforeLast('.').takeIf { '.' in base && it.isNotBlank() } ?: base
        return stem.take(80).ifBlank { "自定义字体" }
    }
}
