package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.MediaEntry
import kotlin.comparisons.compareValues

// Puts the entry that is currently open in the library first.
internal class PreloadMediaFormatsComparator<T>(
    private val library: Route.Library?,
) : Comparator<MediaEntry> {
    override fun compare(a: MediaEntry, b: MediaEntry): Int {
        val selectedA = a.key == library?.item?.key
        val selectedB = b.key == library?.item?.key
        // Arguments are swapped so true sorts before false; other pairs tie, so a stable sort
        // keeps their order.
        return compareValues(selectedB, selectedA)
    }
}
