/*
 * Maps any UI language code to English or Chinese, treating all but "en" as Chinese, with display
 * labels.
 */
package io.github.dalranor.sunnytv.core.model

object UiLanguage {
    const val CHINESE = "zh"
    const val ENGLISH = "en"

    fun normalize(value: String): String = if (value == ENGLISH) ENGLISH else CHINESE

    fun label(value: String): String = when (normalize(value)) {
        ENGLISH -> "English"
        else -> "简体中文"
    }
}
