/*
 * Tracks page visits to tell when the hero should be reapplied: on entry, on an empty visible list
 * or a new revision, never while inactive or busy.
 */
package io.github.dalranor.sunnytv.core.model

class HomeHeroVisit {
    private var active = false
    private var pendingEntry = true
    private var appliedRevision: Int? = null

    fun shouldApply(
        pageActive: Boolean,
        busy: Boolean,
        visibleEmpty: Boolean,
        manualRevision: Int
    ): Boolean {
        if (pageActive && !active) pendingEntry = true
        active = pageActive
        if (!pageActive || busy) return false
        // The stored revision is null before the first apply, so the first call never counts as a
        // change.
        val revisionChanged = appliedRevision != null && appliedRevision != manualRevision
        if (!pendingEntry && !visibleEmpty && !revisionChanged) return false
        pendingEntry = false
        appliedRevision = manualRevision
        return true
    }
}
