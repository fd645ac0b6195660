package io.github.dalranor.sunnytv.core.storage

import java.util.Locale
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

/**
 * Search matching for titles, Chinese ones included: a query matches when it is a part of the title
 * as typed, or when, read as Latin letters, it spells a run of the title's characters from the start
 * of one of them, each character by its full pinyin or by its initial ("xinwen", "xw" and "xinwpd"
 * all find 新闻频道). The last character may be cut short ("xinwenp"). Case, tones, spaces and
 * apostrophes do not matter, every reading of a polyphonic character counts (重庆: chongqing), and
 * ü may be typed as v or u. Latin letters and digits in a title stand for themselves, and other
 * symbols are skipped ("cctv1" finds "CCTV-1").
 */
object PinyinIndex {
    private const val CACHE_SIZE = 4096

    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    // Titles are read again on every keystroke, so their readings are kept (least recently used
    // dropped first).
    private val cache = object : LinkedHashMap<String, List<List<String>>>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<List<String>>>) =
            size > CACHE_SIZE
    }

    fun matches(title: String, query: String): Boolean {
        val wanted = query.trim()
        if (wanted.isEmpty()) return true
        if (title.contains(wanted, ignoreCase = true)) return true
        val letters = wanted.lowercase(Locale.ROOT).filterNot { it.isWhitespace() || it == '\'' }
        if (letters.isEmpty() || letters.any { !(it in 'a'..'z' || it in '0'..'9') }) return false
        val units = readings(title)
        return units.indices.any { start -> spells(units, start, letters, 0, HashSet()) }
    }

    /** Whether [query] from [at] on can be spelled by the units from [unit] on. */
    private fun spells(
        units: List<List<String>>,
        unit: Int,
        query: String,
        at: Int,
        failed: MutableSet<Long>,
    ): Boolean {
        if (at == query.length) return true
        if (unit == units.size) return false
        val key = unit.toLong() shl 32 or at.toLong()
        if (key in failed) return false
        val rest = query.length - at
        for (spelling in units[unit]) {
            // Full reading, then initial only; either may be the query's cut-short end.
            if (spelling.length >= rest && spelling.startsWith(query.substring(at))) return true
            if (query.startsWith(spelling, at) && spells(units, unit + 1, query, at + spelling.length, failed)) {
                return true
            }
            if (spelling.length > 1 && query[at] == spelling[0] &&
                spells(units, unit + 1, query, at + 1, failed)
            ) {
                return true
            }
        }
        failed += key
        return false
    }

    /** For each letter, digit or Chinese character of [title], the spellings it may be typed as. */
    private fun readings(title: String): List<List<String>> {
        synchronized(cache) { cache[title] }?.let { return it }
        val units = title.mapNotNull { char ->
            when {
                char in 'a'..'z' || char in '0'..'9' -> listOf(char.toString())
                char in 'A'..'Z' -> listOf(char.lowercaseChar().toString())
                else -> pinyin(char)
            }
        }
        synchronized(cache) { cache[title] = units }
        return units
    }

    private fun pinyin(char: Char): List<String>? {
        val readings = runCatching { PinyinHelper.toHanyuPinyinStringArray(char, format) }.getOrNull()
            ?: return null
        return readings.filter { it.isNotEmpty() && it.all { c -> c in 'a'..'z' } }
            .flatMap { if ('v' in it) listOf(it, it.replace('v', 'u')) else listOf(it) }
            .distinct()
            .takeIf { it.isNotEmpty() }
    }
}
