package io.github.dalranor.sunnytv.feature

private val videoLibraryTypes = setOf("", "movies", "tvshows", "homevideos", "mixed", "boxsets")

/**
 * Folder keys include sourceId, so one path on two sources stays distinct.
 */
internal fun Route.key(): String = when (this) {
    is Route.Library -> "lib:${item.key}"
    is Route.Detail -> "detail:${item.key}"
    is Route.Folder -> "dav:$sourceId:$path"
    else -> this::class.java.simpleName
}
