/*
 * Rewrites ASS or SSA subtitle text line by line and collects styling for each event row. Section
 * headers, Style rows and PlayRes values are read first from the optional initialization header
 * and then from the text itself. These fill a shared style map and a script resolution. Each event
 * row whose Text column comes last is handed to dialogue(). That call removes the override blocks,
 * splits the text into styled runs and works out a placement as fractions of the script
 * resolution. color() turns ASS alpha-blue-green-red values, where alpha is inverted, into ARGB
 * ints for every colour field.
 */
package io.github.dalranor.sunnytv.core.playback

import kotlin.jvm.JvmStatic
import kotlin.math.floor

/**
 * Reads the styling of ASS inline override tags from dialogue rows.
 *
 * [prepare] prefixes the text of every rewritten dialogue row with a unique marker
 * key and maps that key to the row's parsed [Dialogue]: the tag-free text, its
 * styled runs and, when a script resolution is known, its normalized placement.
 * `\r[style]` resets to the named style (or the base style). `\an...` takes
 * precedence over legacy `\a...`; only the first alignment and the first
 * `\pos`/`\move` of a row are used.
 */
object AssInlineStyles {

    /**
     * Fraction of script width or height used when neither the event nor its style gives a margin;
     * with 0.05 on both sides the placement width is 0.9.
     */
    private const val DEFAULT_MARGIN = 0.05f

    /**
     * Colour fields hold ARGB ints as produced by color(); a null field means the source gave no
     * usable value.
     */
    data class Style(
        val font: String? = null,
        val size: Float? = null,
        val color: Int? = null,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underline: Boolean = false,
        val strikeout: Boolean = false,
        val background: Int? = null,
        val outlineWidth: Float? = null,
        val outlineColor: Int? = null,
        /** ASS BorderStyle; with 3 the outline colour is also used as [background]. */
        val borderStyle: Int = 1,
        /** Numpad-style alignment (1-9) taken from the source Style. */
        val alignment: Int? = null,
        /** Source Style margins, used where the event row gives none. */
        val margins: Margins = Margins(),
    )

    data class Margins(
        val left: Float? = null,
        val right: Float? = null,
        val vertical: Float? = null,
    )

    /**
     * Holds raw script coordinates when returned by resolution() or coordinates(), and fractions
     * of the resolution inside a Placement.
     */
    data class Position(val x: Float, val y: Float)

    /**
     * Position and width are fractions of the script resolution, with y growing downward from 0 at
     * the top.
     */
    data class Placement(val position: Position, val alignment: Int, val width: Float)

    /**
     * Half-open range [start, end) into Dialogue.text.
     */
    data class Run(
        val start: Int,
        val end: Int,
        val style: Style,
    )

    data class Dialogue(
        val text: String,
        val runs: List<Run>,
        /** Font size of the dialogue's base style. */
        val baseSize: Float?,
        /** Same base as [baseSize], expressed as a source `PlayResY` fraction. */
        val baseSizeFraction: Float? = null,
        val placement: Placement? = null,
    )

    /**
     * Each key in dialogues appears in text directly before the Text field of the row it was built
     * from.
     */
    data class Prepared(
        val text: String,
        val markerPrefix: String,
        val dialogues: Map<String, Dialogue>,
    )

    @JvmStatic
    fun prepare(
        text: String,
        initializationFormat: String?,
        initializationHeader: String?,
    ): Prepared {
        /**
         * The prefix starts with a private-use character and gains 'x' until it occurs in neither
         * the text nor the header, so a key can never match subtitle content.
         */
        var markerPrefix = "\uE000SunnyAss:"
        while (text.contains(markerPrefix) || initializationHeader?.contains(markerPrefix) == true) {
            markerPrefix += "x"
        }

        /**
         * A later Style row with the same name replaces the earlier one.
         */
        val styles = linkedMapOf<String, Style>()
        var currentHeader = ""
        var styleFormat: List<String>? = null
        var scriptResX: Float? = null
        var scriptResY: Float? = null

        /**
         * Shared by header and body lines, it mutates currentHeader, styleFormat, the PlayRes
         * values and styles; a section header clears styleFormat, so each section needs its own
         * Format line before its Style rows.
         */
        fun readHeaderLine(line: String) {
            val clean = line.removePrefix("\uFEFF").trim()
            when {
                clean.startsWith('[') -> {
                    currentHeader = clean.lowercase()
                    styleFormat = null
                }
                currentHeader == "[script info]" -> {
                    val key = clean.substringBefore(':').trim().lowercase()
                    val value = clean.substringAfter(':').trim()
                    when (key) {
                        "playresx" -> scriptResX = positive(value) ?: scriptResX
                        "playresy" -> scriptResY = positive(value) ?: scriptResY
                    }
                }
                (currentHeader == "[v4 styles]" || currentHeader == "[v4+ styles]") -> {
                    // [V4+ Styles] stores numpad alignment directly, while [V4 Styles] uses the
                    // legacy SSA numbering.
                    val modernAlignment = currentHeader == "[v4+ styles]"
                    when {
                        clean.startsWith("Format:", ignoreCase = true) ->
                            styleFormat = parseColumns(clean)
                        clean.startsWith("Style:", ignoreCase = true) -> {
                            // Style rows that come before any Format line, or whose comma count
                            // differs from the column count, are skipped.
                            val columns = styleFormat ?: return
                            val values = clean.substringAfter(':').split(',')
                            if (values.size != columns.size) return
                            fun field(name: String): String? =
                                columns.indexOf(name).takeIf { it >= 0 }
                                    ?.let { values[it].trim() }
                            val styleName = field("name")?.takeIf { it.isNotEmpty() }
                                ?: return
                            // The v4 column name is tertiarycolour.
                            val outlineColor = (field("outlinecolour") ?: field("tertiarycolour"))
                                ?.let(::color)
                            val base = Style(
                                font = field("fontname")?.takeUnless { it.isBlank() },
                                size = positive(field("fontsize")),
                                color = field("primarycolour")?.let(::color),
                                bold = field("bold").flag() == true,
                                italic = field("italic").flag() == true,
                                underline = field("underline").flag() == true,
                                strikeout = field("strikeout").flag() == true,
                                background = outlineColor
                                    ?.takeIf { field("borderstyle") == "3" },
                                outlineWidth = nonNegative(field("outline")),
                                outlineColor = outlineColor,
                                borderStyle = field("borderstyle")?.toIntOrNull() ?: 1,
                                alignment = field("alignment")?.toIntOrNull()?.let {
                                    // Modern values outside 1..9 give no alignment.
                                    if (modernAlignment) it.takeIf { value -> value in 1..9 }
                                    else when (it) {
                                        4 -> 7
                                        8 -> 7
                                        else -> legacyAlignment(it)
                                    }
                                },
                                margins = Margins(
                                    left = nonNegative(field("marginl")),
                                    right = nonNegative(field("marginr")),
                                    vertical = nonNegative(field("marginv")),
                                ),
                            )
                            styles[styleName] = base
                        }
                    }
                }
            }
        }

        // Styles and PlayRes values from the initialization header apply to every event row.
        initializationHeader?.lineSequence()?.forEach(::readHeaderLine)
        /**
         * Cleared so that only the body's own section lines decide which section later lines
         * belong to.
         */
        currentHeader = ""

        val result = StringBuilder(text.length)
        val output = linkedMapOf<String, Dialogue>()
        /**
         * A supplied event format lets Dialogue rows be rewritten even when the text has no
         * [Events] section or Format line.
         */
        var eventFormat: List<String>? = initializationFormat?.let(::parseColumns)
        var inEvents = eventFormat != null

        var lineStart = 0
        /**
         * Line ends are found by hand so that CR, LF and CRLF can be written back exactly as
         * found.
         */
        while (lineStart < text.length) {
            var lineEnd = lineStart
            while (lineEnd < text.length && text[lineEnd] != '\r' && text[lineEnd] != '\n') {
                lineEnd++
            }
            val line = text.substring(lineStart, lineEnd)
            // A leading byte-order mark is written back in front of the rewritten line.
            val bom = if (line.startsWith('\uFEFF')) "\uFEFF" else ""
            val payload = line.removePrefix(bom)
            if (payload.startsWith('[')) {
                // Every section header turns event handling on or off.
                inEvents = payload.equals("[Events]", ignoreCase = true)
            }
            // Body lines also pass through readHeaderLine, so styles or PlayRes given in the text
            // affect the event rows after them.
            readHeaderLine(payload)
            if (inEvents && payload.startsWith("Format:", ignoreCase = true)) {
                eventFormat = parseColumns(payload)
            }
            val format = eventFormat
            val textIndex = format?.indexOf("text") ?: -1

            // Lines outside events, non-Dialogue lines and formats without a text column are
            // copied unchanged.
            if (!inEvents || !payload.startsWith("Dialogue:", ignoreCase = true) || textIndex < 0) {
                result.append(line)
            } else {
                val fields = payload.substringAfter(':')
                    .split(',', limit = format!!.size)
                // The marker can only be placed when Text is the final column and every column is
                // present.
                if (fields.size != format.size || textIndex != format.lastIndex) {
                    result.append(line)
                } else {
                    fun first(name: String): String? =
                        format.indexOf(name).takeIf { it >= 0 }?.let { fields[it].trim() }

                    // An unknown or missing style name falls back to "Default", then to an empty
                    // Style.
                    val base = first("style")?.let(styles::get)
                        ?: styles["Default"]
                        ?: Style()
                    // positive() rejects 0, so a row margin of "0000" falls back to the style
                    // margin.
                    val margins = Margins(
                        positive(first("marginl")) ?: base.margins.left,
                        positive(first("marginr")) ?: base.margins.right,
                        positive(first("marginv")) ?: base.margins.vertical,
                    )
                    val key = "$markerPrefix${output.size}\uE001"
                    // resolution() always returns a value, falling back to 384x288, so rows built
                    // here always get a placement.
                    output[key] = dialogue(
                        fields[textIndex],
                        base,
                        styles,
                        resolution(scriptResX, scriptResY),
                        margins,
                    )

                    // Since Text is the last field, this length covers everything before it, and
                    // the key lands right in front of the subtitle text.
                    val prefixLength = payload.length - fields[textIndex].length
                    result.append(bom)
                        .append(payload, 0, prefixLength)
                        .append(key)
                        .append(fields[textIndex])
                }
            }

            // Keep the original line break, treating CRLF as one break.
            if (lineEnd < text.length) {
                result.append(text[lineEnd])
                // A CR followed by LF is copied as one break, so the next line does not start on
                // an empty string.
                if (text[lineEnd] == '\r' && lineEnd + 1 < text.length && text[lineEnd + 1] == '\n') {
                    result.append(text[lineEnd + 1])
                    lineEnd += 2
                } else {
                    lineEnd += 1
                }
            }
            lineStart = lineEnd
        }

        return Prepared(result.toString(), markerPrefix, output)
    }

    fun dialogue(
        raw: String,
        base: Style,
        styles: Map<String, Style>,
        resolution: Position? = null,
        margins: Margins = base.margins,
    ): Dialogue {
        // Text outside braces goes into clean; each {...} block changes current and can set the
        // anchor or position.
        val clean = StringBuilder(raw.length)
        val runs = mutableListOf<Run>()
        var current = base
        var resetBase = base
        var anchor: Int? = null
        var position: Position? = null

        // Turns \N and \n into line feeds and \h into a no-break space; text that is empty after
        // this adds no run.
        fun appendText(value: String) {
            val start = clean.length
            clean.append(
                value.replace("\\N", "\n")
                    .replace("\\n", "\n")
                    .replace("\\h", "\u00A0"),
            )
            if (clean.length == start) return
            // Data-class equality merges neighbours: "{\b1}a{\b1}b" yields one run covering 0..2.
            runs.lastOrNull()?.takeIf { it.style == current }?.let {
                runs[runs.lastIndex] = it.copy(end = clean.length)
            } ?: runs.add(Run(start, clean.length, current))
        }

        var index = 0
        while (index < raw.length) {
            val open = raw.indexOf('{', index)
            if (open < 0) {
                appendText(raw.substring(index))
                break
            }
            appendText(raw.substring(index, open))
            val close = raw.indexOf('}', open + 1)
            // A '{' without a closing '}' is kept as literal text, brace included.
            if (close < 0) {
                appendText(raw.substring(open))
                break
            }

            commands(raw.substring(open + 1, close)).forEach { command ->
                if (command.startsWith('r')) {
                    current = if (command.length != 1) {
                        styles[command.substring(1).trim()] ?: base
                    } else {
                        base
                    }
                    resetBase = current
                    return@forEach
                }

                // fn, 1c and 3c are matched by prefix because a font name continues in letters and
                // 1c/3c begin with a digit; otherwise the leading letters form the name, as with
                // "fs20" giving "fs" and "pos(1,2)" giving "pos".
                val name = when {
                    command.startsWith("fn") -> "fn"
                    command.startsWith("1c") -> "1c"
                    command.startsWith("3c") -> "3c"
                    else -> command.indexOfFirst { !it.isLetter() }.takeIf { it >= 0 }
                        ?.let { command.substring(0, it) } ?: command
                }
                val value = command.substring(name.length).trim()
                when (name) {
                    "an" -> if (anchor == null) anchor = value.toIntOrNull()?.takeIf { it in 1..9 }
                    "a" -> if (anchor == null) anchor = value.toIntOrNull()?.let(::legacyAlignment)
                    "pos" -> if (position == null) position = coordinates(value)
                    "move" -> if (position == null) position = coordinates(value, moving = true)
                }
                // Unrecognised tags, and those parsed only for placement above, leave the style
                // unchanged.
                current = when (name) {
                    "b" -> value.flag()?.let { current.copy(bold = it) } ?: current
                    "i" -> value.flag()?.let { current.copy(italic = it) } ?: current
                    "u" -> value.flag()?.let { current.copy(underline = it) } ?: current
                    "s" -> value.flag()?.let { current.copy(strikeout = it) } ?: current
                    "fs" -> when {
                        // An empty \fs restores the size of the style last reset to.
                        value.isEmpty() -> current.copy(size = resetBase.size)
                        // ASS relative deltas have no absolute base here. Preserve the inherited
                        // size instead of reinterpreting `+8` as `8`.
                        value.startsWith('+') || value.startsWith('-') -> current
                        else -> positive(value)?.let { current.copy(size = it) } ?: current
                    }
                    "fn" -> current.copy(font = value.ifEmpty { resetBase.font })
                    "c", "1c" -> current.copy(color = if (value.isEmpty()) {
                        resetBase.color
                    } else {
                        color(value)?.let { parsed ->
                            val preservedAlpha = (current.color ?: -1) and 0xFF000000.toInt()
                            parsed and 0x00FFFFFF or preservedAlpha
                        } ?: current.color
                    })
                    // `\3c` keeps the alpha byte of the current outline colour.
                    "3c" -> current.copy(outlineColor = if (value.isEmpty()) {
                        resetBase.outlineColor
                    } else {
                        color(value)?.let { parsed ->
                            val preservedAlpha = (current.outlineColor ?: -1) and 0xFF000000.toInt()
                            parsed and 0x00FFFFFF or preservedAlpha
                        } ?: current.outlineColor
                    })
                    "bord" -> nonNegative(value)?.let {
                        current.copy(outlineWidth = it)
                    } ?: current
                    else -> current
                }
            }
            // Parsing continues after the closing brace.
            index = close + 1
        }

        val placement = if (resolution != null) {
            // With no \an/\a tag and no style alignment, bottom centre (2) is used.
            val resolvedAlignment = anchor ?: base.alignment ?: 2
            // Margins become fractions of the resolution; MarginL 10 at width 384 gives about
            // 0.026.
            val left = ((margins.left?.div(resolution.x)) ?: DEFAULT_MARGIN)
                .coerceIn(0f, 1f)
            val right = ((margins.right?.div(resolution.x)) ?: DEFAULT_MARGIN)
                .coerceIn(0f, 1f)
            val bottom = ((margins.vertical?.div(resolution.y)) ?: DEFAULT_MARGIN)
                .coerceIn(0f, 1f)
            val fallbackPosition = Position(
                x = when ((resolvedAlignment - 1) % 3) {
                    0 -> left
                    // Centred between the margins: with 0.05 on each side, x = 0.5.
                    1 -> (left + 1f - right) / 2f
                    else -> 1f - right
                },
                y = when ((resolvedAlignment - 1) / 3) {
                    0 -> 1f - bottom
                    1 -> 0.5f
                    else -> bottom
                },
            )
            Placement(
                position = position?.let {
                    // Explicit coordinates are divided but not clamped: \pos(192,144) at 384x288
                    // gives (0.5, 0.5).
                    Position(it.x / resolution.x, it.y / resolution.y)
                } ?: fallbackPosition,
                alignment = resolvedAlignment,
                width = (1f - left - right).takeIf { it > 0f } ?: 1f,
            )
        } else {
            null
        }

        return Dialogue(
            text = clean.toString(),
            runs = runs,
            baseSize = base.size,
            baseSizeFraction = if (resolution == null) null else
                base.size?.div(resolution.y),
            placement = placement,
        )
    }

    /**
     * Derives a missing dimension at 4:3, except for the 1280/1024 pair: PlayResX 640 alone gives
     * 640x480.
     */
    private fun resolution(resX: Float?, resY: Float?): Position = when {
        resX != null && resY != null -> Position(resX, resY)
        resX != null -> Position(
            resX,
            if (resX == 1280f) 1024f else floor(resX * 3f / 4f).coerceAtLeast(1f),
        )
        resY != null -> Position(
            if (resY == 1024f) 1280f else floor(resY / 3f * 4f).coerceAtLeast(1f),
            resY,
        )
        else -> Position(384f, 288f)
    }

    /**
     * \pos needs two numbers; \move needs four or six and uses its end point, so "(10,20,30,40)"
     * gives (30,40).
     */
    private fun coordinates(value: String, moving: Boolean = false): Position? {
        if (!value.startsWith('(') || !value.endsWith(')')) return null
        val fields = value.substring(1, value.lastIndex)
            .split(',', limit = 7)
        val componentRange = if (moving) {
            if (fields.size != 4 && fields.size != 6) return null
            2..3
        } else {
            if (fields.size != 2) return null
            0..1
        }
        fun float(index: Int): Float? =
            fields[index].trim().toFloatOrNull()?.takeIf { it.isFinite() }
        return Position(
            float(componentRange.first) ?: return null,
            float(componentRange.last) ?: return null,
        )
    }

    // Maps legacy SSA `\a` values to numpad alignment: 1-3 (bottom) stay,
    // 5-7 (top) become 7-9, 9-11 (middle) become 4-6, and 4/8 become 7.
    private fun legacyAlignment(value: Int): Int? = when (value) {
        in 1..3 -> value
        4, 8 -> 7
        in 5..7 -> value + 2
        in 9..11 -> value - 5
        else -> null
    }

    /**
     * Splits a block at top-level backslashes, tracking parentheses, so "\b1\t(\i1)" yields "b1"
     * and "t(\i1)"; text before the first backslash is dropped.
     */
    private fun commands(block: String): List<String> {
        val commands = mutableListOf<String>()
        var start = -1
        var depth = 0
        block.forEachIndexed { index, char ->
            when {
                char == '(' -> depth += 1
                // Depth never goes below zero, so a stray ')' does not hide later backslashes.
                char == ')' -> depth = (depth - 1).coerceAtLeast(0)
                char == '\\' && depth == 0 -> {
                    if (start >= 0) commands += block.substring(start, index)
                    start = index + 1
                }
            }
        }
        if (start >= 0) commands += block.substring(start)
        return commands
    }

    /**
     * Column names are lowercased, so all lookups use lowercase names.
     */
    private fun parseColumns(line: String): List<String> =
        line.substringAfter(':').split(',').map { it.trim().lowercase() }

    /**
     * Any non-zero integer means true; non-numeric text gives null, which inline tags treat as "no
     * change".
     */
    private fun String?.flag(): Boolean? = this?.toIntOrNull()?.let { it != 0 }

    private fun positive(value: String?): Float? =
        value?.toFloatOrNull()?.takeIf { it.isFinite() && it > 0f }

    private fun nonNegative(value: String?): Float? =
        value?.toFloatOrNull()?.takeIf { it.isFinite() && it >= 0f }

    /**
     * Reads an ASS &HAABBGGRR value, in hex after &H or in decimal, and returns ARGB; &H00FF0000&
     * gives 0xFF0000FF, opaque blue.
     */
    internal fun color(value: String): Int? {
        val clean = value.trim().removeSuffix("&")
        val bgr = if (clean.startsWith("&H", ignoreCase = true)) {
            clean.substring(2).toLongOrNull(16)
        } else {
            clean.toLongOrNull()
        }?.takeIf { it in 0..0xFFFF_FFFFL } ?: return null
        // ASS alpha is inverted, so 00 becomes 255, fully opaque.
        val alpha = 255 - bgr.ushr(24).toInt()
        val red = bgr.toInt() and 0xFF
        // Green sits in bits 8-15 in both layouts, so it stays in place.
        val green = bgr.toInt() and 0xFF00
        val blue = bgr.toInt().ushr(16) and 0xFF
        return (alpha shl 24) or (red shl 16) or green or blue
    }
}
