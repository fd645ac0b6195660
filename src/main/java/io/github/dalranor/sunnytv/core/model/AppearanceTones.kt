/*
 * Holds three packed color values for the primary, secondary and tertiary tones.
 */
package io.github.dalranor.sunnytv.core.model

data class AppearanceTones(val primary: Long, val secondary: Long, val tertiary: Long)
