package io.github.dalranor.sunnytv.core.model

/** The subtitle a user picked for one episode, remembered for the rest of its series. */
data class SeriesSubtitleChoice(
    val language: String,
    val title: String,
    val codec: String,
    val external: Boolean,
)
