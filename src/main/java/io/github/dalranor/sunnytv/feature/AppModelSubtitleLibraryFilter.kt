/*
 * Predicate that is true only for Route.Library instances, so null gives false.
 */
package io.github.dalranor.sunnytv.feature

internal object SubtitleLibraryFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is Route.Library
}
