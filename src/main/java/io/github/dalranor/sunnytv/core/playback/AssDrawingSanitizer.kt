/*
 * Strips ASS vector-drawing text from subtitle data and copies everything else through unchanged.
 * sanitizeDocument walks a script line by line. It tracks whether it is inside [Events] and which
 * Format column holds Text, and passes each Dialogue line to sanitizeLine. sanitizeLine cuts out
 * that column and runs sanitizeDialogue on it, and the drawing state lasts only for that one text.
 */
package io.github.dalranor.sunnytv.core.playback

/**
 * Removes ASS vector-drawing data from dialogue text.
 *
 * Override blocks are kept as written. Text that follows a `\p` tag with a
 * positive scale is dropped until a `\p0` (or an invalid scale such as `\p-1`)
 * or an `\r` tag ends the drawing.
 */
internal object AssDrawingSanitizer {

    @JvmStatic
    fun sanitizeDocument(text: String, initializationFormat: String?): String {
        // A valid initialization Format starts the scan in events mode, so Dialogue lines are
        // sanitized even before any [Events] header.
        var eventFormat = format(initializationFormat)
        var inEvents = eventFormat != null
        val output = StringBuilder(text.length)
        var lineStart = 0
        while (lineStart < text.length) {
            var newline = lineStart
            // A line ends at \r or \n. The separators are copied verbatim below, which keeps CRLF,
            // LF and bare CR endings.
            while (newline < text.length && text[newline] != '\r' && text[newline] != '\n') {
                newline += 1
            }

            val rawLine = text.substring(lineStart, newline)
            // A leading byte-order mark is ignored for matching and restored on rewritten lines.
            val bom = if (rawLine.startsWith('\uFEFF')) "\uFEFF" else ""
            val sectionLine = if (bom.isEmpty()) rawLine else rawLine.substring(1)
            if (sectionLine.startsWith('[')) {
                inEvents = sectionLine.equals("[Events]", ignoreCase = true)
            }
            // Format lines in other sections are ignored. A Format line without a Text column sets
            // eventFormat to null, which leaves later Dialogue lines untouched.
            if (inEvents && sectionLine.startsWith("Format:", ignoreCase = true)) {
                eventFormat = format(sectionLine)
            }

            val line = if (inEvents && eventFormat != null && sectionLine.startsWith("Dialogue:", ignoreCase = true)) {
                bom + sanitizeLine(sectionLine, eventFormat)
            } else {
                rawLine
            }

            output.append(line)
            lineStart = newline
            if (lineStart < text.length) {
                output.append(text[lineStart])
                // CR followed by LF counts as one break, so both are copied together.
                if (text[lineStart] == '\r' && lineStart + 1 < text.length && text[lineStart + 1] == '\n') {
                    lineStart += 1
                    output.append(text[lineStart])
                }
                lineStart += 1
            }
        }
        return output.toString()
    }

    @JvmStatic
    fun sanitizeDialogue(text: String): String {
        // Override blocks are always copied whole, and text between them is copied only while
        // drawing is off. Example: {\p1}m 0 0 l 10 0{\p0}Hi gives {\p1}{\p0}Hi.
        val result = StringBuilder(text.length)
        var index = 0
        var drawingActive = false
        while (index < text.length) {
            val optionOpen = text.indexOf('{', index)
            if (optionOpen < 0) {
                if (!drawingActive) result.append(text, index, text.length)
                break
            }
            if (!drawingActive) result.append(text, index, optionOpen)
            val optionClose = text.indexOf('}', optionOpen + 1)
            if (optionClose < 0) {
                if (!drawingActive) result.append(text, optionOpen, text.length)
                break
            }

            val overrides = optionOpen + 1
            result.append(text, optionOpen, optionClose + 1)
            var slash = findSlash(text, overrides, optionClose)
            while (slash in overrides until optionClose) {
                val nameStart = slash + 1
                var nameEnd = nameStart
                while (nameEnd < optionClose && text[nameEnd].isAsciiLetter()) nameEnd += 1

                // Any tag whose name starts with r ends drawing, including \r followed by a style
                // name.
                if (nameStart < optionClose && text[nameStart] == 'r') {
                    drawingActive = false
                } else if (nameEnd == slash + 2 && text[nameStart] == 'p') {
                    var cursor = nameEnd
                    // malformed but real-world: `\p 20` and `\p -1`
                    while (cursor < optionClose && text[cursor].isWhitespace()) cursor += 1
                    val hasSign = cursor < optionClose && text[cursor] == '-'
                    if (cursor < optionClose && text[cursor] in "+-") cursor += 1
                    var hasNonZeroDigit = false
                    while (cursor < optionClose && text[cursor] in '0'..'9') {
                        if (!hasNonZeroDigit && text[cursor] != '0') hasNonZeroDigit = true
                        cursor += 1
                    }
                    // Examples: \p1, \p+2 and \p 20 turn drawing on, while \p0, \p-1 and a bare \p
                    // turn it off.
                    drawingActive = !hasSign && hasNonZeroDigit
                }

                // When no letter follows the backslash, as in \1c, the search resumes just past
                // it, so the loop always advances.
                val search = if (nameEnd > nameStart) nameEnd else nameStart
                slash = findSlash(text, search, optionClose)
            }
            index = optionClose + 1
        }
        return result.toString()
    }

    private fun findSlash(text: String, start: Int, end: Int): Int {
        var index = start
        while (index < end) {
            if (text[index] == '\\') return index
            index += 1
        }
        return -1
    }

    private fun Char.isAsciiLetter(): Boolean = this in 'a'..'z' || this in 'A'..'Z'

    /**
     * Example: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text gives
     * textIndex 9 of 10 fields.
     */
    private fun format(line: String?): EventFormat? {
        if (line == null || !line.startsWith("Format:", ignoreCase = true)) return null
        val fields = line.substringAfter(':').split(',').map { it.trim() }
        val textIndex = fields.indexOfFirst { it.equals("Text", ignoreCase = true) }
        return if (textIndex >= 0) EventFormat(textIndex, fields.size) else null
    }

    private fun sanitizeLine(line: String, format: EventFormat): String {
        // Skips textIndex commas after the label. A line with too few fields is returned
        // unchanged.
        var commas = line.indexOf(':') + 1
        repeat(format.textIndex) {
            commas = line.indexOf(',', commas).takeIf { it >= 0 }?.plus(1) ?: return line
        }
        // Text runs to the end of the line only when it is the last field.
        val textEnd = if (format.textIndex == format.fields - 1) {
            line.length
        } else {
            line.indexOf(',', commas).takeIf { it >= 0 } ?: return line
        }
        return line.substring(0, commas) +
            sanitizeDialogue(line.substring(commas, textEnd)) +
            line.substring(textEnd)
    }

    private data class EventFormat(val textIndex: Int, val fields: Int)
}
