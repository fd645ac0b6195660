/*
 * Synchronized, bounded LRU store of tint colours keyed by source, artwork and dark mode, with a
 * generation counter that stops late writes.
 */
package io.github.dalranor.sunnytv.core.model

/**
 * 缓存从封面图提取的色调。removeSource/clear 会增加 generation 并清除匹配条目，
 * 旧 generation 的异步结果不会再写入。
 */
class ArtworkTintCache(private val limit: Int = 32) {
    private var epoch = 0L
    /**
     * Access order makes the first key the least recently used one, which put evicts once size
     * exceeds limit.
     */
    private val colors = LinkedHashMap<Key, Long>(limit, 0.75f, true)
    init { require(limit in 1..128) }
    @Synchronized fun generation(): Long = epoch
    /**
     * Callers read generation() before async work and pass it back; any removeSource or clear
     * since then turns the write into a no-op that returns false.
     */
    @Synchronized fun putIfCurrent(sourceId: String, artwork: Artwork, dark: Boolean, color: Long, generation: Long): Boolean {
        if (generation != epoch) return false
        put(sourceId, artwork, dark, color)
        return true
    }
    @Synchronized fun get(sourceId: String, artwork: Artwork, dark: Boolean): Long? =
        colors[Key(sourceId, artwork, dark)]
    @Synchronized fun put(sourceId: String, artwork: Artwork, dark: Boolean, color: Long) {
        colors[Key(sourceId, artwork, dark)] = color
        while (colors.size > limit) colors.remove(colors.keys.first())
    }
    @Synchronized fun removeSource(sourceId: String) {
        epoch++
        colors.keys.removeAll { it.sourceId == sourceId }
    }
    @Synchronized fun clear() {
        epoch++
        colors.clear()
    }
    private data class Key(val sourceId: String, val artwork: Artwork, val dark: Boolean)
}
