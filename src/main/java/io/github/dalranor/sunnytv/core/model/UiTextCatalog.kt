package io.github.dalranor.sunnytv.core.model

/**
 * Runtime fallback for translator-composed strings.
 *
 * Text that contains CJK characters is looked up as an exact entry first, then
 * matched against the `%N$s` templates. Multi-line and " · "-joined text is
 * translated part by part. Anything that matches nothing is returned unchanged.
 */
class UiTextCatalog(
    sources: List<String>,
    translations: List<String>,
) {
    private val exact: Map<String, String>
    private val patterns: List<Template>

    init {
        require(sources.size == translations.size) { "UI translation resource arrays must match" }
        // Duplicates are rejected because toMap would keep only the last translation.
        require(sources.distinct().size == sources.size) { "UI translation keys must be unique" }
        val pairs = sources.zip(translations)
        exact = pairs.filterNot { it.first.contains("%1\$s") }.toMap()
        // Longest literal text first, so more specific templates win.
        patterns = pairs
            .filter { it.first.contains("%1\$s") }
            .sortedByDescending { (source, _) ->
                source.replace(Regex("%[1-9]\\\$s"), "").length
            }
            .map { (source, translation) ->
                // Templates whose arguments are themselves UI strings to translate.
                val namedUiValues = setOf(
                    "来源类型：%1\$s",
                    "7 种单色 + 自定义 · 当前：%1\$s",
                    "Android %1\$s · 液态玻璃%2\$s",
                    "%1\$s：%2\$s，当前使用清晰默认。",
                    "微调：%1\$s",
                    "字幕偏好：%1\$s",
                    "画面：%1\$s",
                    "画面同步：%1\$s",
                    "当前%1\$s · 再次选择同一项可切换顺序%2\$s",
                    "当前：%1\$s",
                    "当前：%1\$s · 浏览：%2\$s"
                )
                val builder = StringBuilder("^")
                var cursor = 0
                Regex("%[1-9]\\\$s").findAll(source).forEach { match ->
                    builder.append(Regex.escape(source.substring(cursor, match.range.first)))
                    // Lazy groups let the following literal decide where each argument ends; the
                    // anchors force a whole-string match, and an argument stays within one line.
                    builder.append("(.*?)")
                    cursor = match.range.last + 1
                }
                builder.append(Regex.escape(source.substring(cursor))).append('$')
                Template(
                    Regex(builder.toString()),
                    translation,
                    source in namedUiValues,
                )
            }
    }

    fun translate(text: String): String {
        // Only text with CJK characters (U+3400..U+9FFF) needs translating.
        if (text.none { it.code in 0x3400..0x9fff }) return text
        exact[text]?.let { return it }
        // The check mark prefix is kept as is and the rest translated on its own.
        if (text.startsWith("✓ ")) return "✓ " + translate(text.removePrefix("✓ "))
        for (template in patterns) {
            val match = template.pattern.matchEntire(text) ?: continue
            return Regex("%([1-9])\\\$s").replace(template.text) { placeholder ->
                val index = placeholder.groupValues[1].toInt()
                // A placeholder number the source never captured becomes an empty string.
                val value = match.groupValues.getOrElse(index) { "" }
                // Only exact entries are substituted into arguments; a captured value with no
                // exact entry is kept as captured, not run through templates.
                if (template.uiArguments) exact[value] ?: value else value
            }
        }
        // Splitting comes after the whole-text lookups, so an entry or template spanning lines or
        // separators takes precedence.
        if (text.contains('\n')) return text.split('\n').joinToString("\n") { translate(it) }
        // A part is looked up trimmed and keeps its spaces, so "  ·  " joins translate too.
        if (text.contains(" · ")) return text.split(" · ").joinToString(" · ") { part ->
            val core = part.trim()
            val start = part.indexOf(core)
            part.replaceRange(start, start + core.length, translate(core))
        }
        return text
    }

    private data class Template(
        val pattern: Regex,
        val text: String,
        val uiArguments: Boolean,
    )
}
