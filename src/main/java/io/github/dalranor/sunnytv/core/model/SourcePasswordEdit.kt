package io.github.dalranor.sunnytv.core.model

/**
 * Edit state for a source password. A saved password is shown as a placeholder;
 * the first edit keeps only the characters typed around that placeholder.
 */
class SourcePasswordEdit private constructor(
    private val saved: Boolean,
    val replacement: String?
) {
    constructor(saved: Boolean) : this(saved, if (saved) null else "")

    val displayValue: String
        get() = replacement ?: PLACEHOLDER

    fun changed(next: String): SourcePasswordEdit {
        // Once edited, or with no saved password, input is taken verbatim.
        if (replacement != null || !saved) return SourcePasswordEdit(saved, next)
        if (next == PLACEHOLDER) return this
        // Strip the placeholder's common prefix and suffix. Typing "x" after the 8 dots gives
        // prefix 8 and replacement "x". Deleting one dot gives prefix 7 and replacement "".
        var prefix = 0
        while (prefix < PLACEHOLDER.length && prefix < next.length && PLACEHOLDER[prefix] == next[prefix]) {
            prefix++
        }
        var suffix = 0
        // Capped at the remaining lengths so prefix and suffix never overlap.
        while (suffix < PLACEHOLDER.length - prefix && suffix < next.length - prefix &&
            PLACEHOLDER[PLACEHOLDER.lastIndex - suffix] == next[next.lastIndex - suffix]
        ) {
            suffix++
        }
        return SourcePasswordEdit(
            saved = saved,
            replacement = next.substring(prefix, next.length - suffix)
        )
    }

    companion object { const val PLACEHOLDER = "••••••••" }
}
