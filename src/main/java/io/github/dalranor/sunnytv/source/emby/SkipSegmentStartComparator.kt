/*
 * Orders skip segments by start time in milliseconds, earliest first, and segments with equal
 * starts compare equal.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.SkipSegment

class SkipSegmentStartComparator : Comparator<SkipSegment> {
    override fun compare(
        a: SkipSegment,
        b: SkipSegment,
    ) = compareValues(a.startMs, b.startMs)
}
