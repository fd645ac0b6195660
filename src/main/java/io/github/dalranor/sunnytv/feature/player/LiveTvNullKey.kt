/*
 * Key-style function that returns null for any item it receives.
 */
package io.github.dalranor.sunnytv.feature.player

object LiveTvNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
