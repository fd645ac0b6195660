/*
 * Keeps only Primary, Thumb and Backdrop artwork and puts mismatched orientations after matching
 * or unknown ones, with Thumb last within each group. It then caps the list.
 */
package io.github.dalranor.sunnytv.core.model

/**
 * 按输出方向排序壁纸候选，并把候选数量限制在 MAX_CANDIDATES 以内。
 * 超出上限时优先保留方向匹配与受保护的候选，其余名额按原顺序分配。
 */
object ArtworkDirectionPolicy {
    /** 候选数量上限。 */
    const val MAX_CANDIDATES = 32

    /** 由有限正 aspectRatio 判断方向：小于 1 为竖图；缺失、非法或正方形返回 null。 */
    fun knownDirection(art: Artwork): Boolean? {
        val aspectRatio = art.aspectRatio ?: return null
        if (!aspectRatio.isFinite() || !(aspectRatio > 0f) || aspectRatio == 1f) return null
        return aspectRatio < 1f
    }

    fun bounded(
        items: List<Artwork>,
        portrait: Boolean,
        reserved: List<Artwork> = emptyList(),
    ): List<Artwork> {
        if (items.size <= MAX_CANDIDATES) return items
        // Only items with a matching ratio count here; an unknown direction is null and never
        // equals portrait.
        val alwaysRenderable = items.filter { knownDirection(it) == portrait }
        val protectedItems = reserved.filter { it in items }
        val preferred = (alwaysRenderable + protectedItems).distinct().take(MAX_CANDIDATES).toSet()
        var preferredBudget = MAX_CANDIDATES - preferred.size
        // The left side reads the budget before 0.also decrements it, so each non-preferred item
        // takes one remaining slot in order. With 40 items and 20 preferred, the first 12 others
        // stay.
        return items.filter { candidate ->
            candidate in preferred || preferredBudget > 0.also { preferredBudget-- }
        }.take(MAX_CANDIDATES)
    }

    fun candidates(items: List<Artwork>, portrait: Boolean, reserved: List<Artwork> = emptyList()): List<Artwork> {
        val usable = items.distinct().filter { it.type in setOf("Primary", "Thumb", "Backdrop") }
        // The stable sort keeps the source order within each group.
        val ordered = usable.sortedWith(
            compareBy<Artwork> { knownDirection(it)?.let { known -> known != portrait } == true }
                .thenBy { it.type == "Thumb" },
        )
        return bounded(ordered, portrait, reserved)
    }

    fun accepts(width: Int, height: Int, portrait: Boolean): Boolean {
        if (width <= 0 || height <= 0) return false
        // Square sizes are rejected for either direction.
        return if (portrait) height > width else width > height
    }
}
