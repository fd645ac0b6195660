/*
 * Holds one claim (an owner plus a Key) and a Compose-observable seed, backed by a 32-entry seed
 * cache. Callers claim a key, then apply a computed seed; apply is ignored unless the same owner
 * and key still hold the claim, so late results for a replaced claim are dropped. prune evicts
 * entries whose source is no longer a media server or whose identity changed.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.SourceConfig

internal class BannerMonetState {
    data class Key(
        val sourceId: String,
        val sourceIdentity: String,
        val artwork: Artwork,
        val generation: Long,
        val bannerPortrait: Boolean? = null,
    )

    private var owner: Any? = null
    private var key: Key? = null
    /**
     * Access order is on, so any get moves an entry to the end and keys.first() is the least
     * recently used.
     */
    private val seeds = LinkedHashMap<Key, Long>(32, 0.75f, true)
    var seed: Long? by mutableStateOf(null)
        private set

    fun claim(owner: Any, key: Key?) {
        // Owner is compared by identity; repeating the same claim keeps the current seed.
        if (this.owner === owner && this.key == key) return
        this.owner = owner
        this.key = key
        seed = key?.let(seeds::get)
    }

    fun cached(key: Key): Long? = seeds[key]

    fun apply(
        owner: Any,
        key: Key,
        seed: Long,
    ) {
        if (this.owner !== owner || this.key != key) return
        seeds[key] = seed
        while (seeds.size > 32) seeds.remove(seeds.keys.first())
        this.seed = seed
    }

    fun invalidate(owner: Any) {
        if (this.owner !== owner) return
        this.owner = null
        key = null
        seed = null
    }

    fun prune(sources: List<SourceConfig>) {
        val identities = sources
            .filter { it.isMediaServer }
            .associate { it.id to backdropSourceIdentity(it) }
        seeds.keys.removeAll { identities[it.sourceId] != it.sourceIdentity }
        key?.let {
            if (identities[it.sourceId] != it.sourceIdentity) {
                owner = null
                key = null
                seed = null
            }
        }
    }
}
