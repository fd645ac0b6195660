/*
 * Orders PreloadedFormat values by largest, descending, since compareValues receives the operands
 * swapped.
 */
package io.github.dalranor.sunnytv.core.storage

import kotlin.comparisons.compareValues

private class LargestFirstComparator : Comparator<PreloadedFormat> {
    override fun compare(
        o1: PreloadedFormat,
        o2: PreloadedFormat
    ): Int = compareValues(o2.largest, o1.largest)
}
