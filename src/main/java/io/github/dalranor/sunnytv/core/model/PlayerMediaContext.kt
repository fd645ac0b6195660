package io.github.dalranor.sunnytv.core.model

/** The item being played with its neighbours in play order (previous and next episode). */
data class PlayerMediaContext(
    val current: MediaEntry,
    val previous: MediaEntry? = null,
    val next: MediaEntry? = null,
)
