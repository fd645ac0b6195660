package io.github.dalranor.sunnytv.core.model

/** Focus sections of the home page. */
object HomeFocusPlan {
    /** List index of the feed rows: the hero sits at 1, the rows follow it. */
    const val FEED_INDEX = 2

    /**
     * The section of one latest-items row. Its cards register under "latest:<key>:", and the row
     * has no heading to focus.
     */
    fun latest(key: String): HomeFocusSection = HomeFocusSection(
        key = "latest:$key",
        lazyIndex = FEED_INDEX,
        headingId = null,
        mediaPrefix = "latest:$key:",
    )
}
