/*
 * Screens the app can show; navigation compares routes by equality, so opening a route equal to
 * the current one does nothing.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.MediaEntry

sealed interface Route {
    data object Home : Route
    data object Search : Route
    data object Libraries : Route
    data object Television : Route
    data object Cloud : Route
    data object Settings : Route
    data class Library(val item: MediaEntry) : Route
    /**
     * Only sourceId and path form its focus-memory key, so two folders differing just in title
     * share remembered focus.
     */
    data class Folder(val sourceId: String, val path: String, val title: String) : Route
    data class Detail(val item: MediaEntry) : Route
}
