/*
 * Formats a byte count in decimal units with a dot separator. Non-positive values give null and
 * sizes under 10,000 bytes give "<0.01 MB", while 1,500,000,000 gives "1.50 GB".
 */
package io.github.dalranor.sunnytv.core.model

import java.util.Locale

fun mediaFileSize(bytes: Long): String? = when {
    bytes <= 0L -> null
    bytes < 10_000L -> "<0.01 MB"
    bytes < 1_000_000_000L -> String.format(Locale.ROOT, "%.2f MB", bytes / 1_000_000.0)
    else -> String.format(Locale.ROOT, "%.2f GB", bytes / 1_000_000_000.0)
}
