/*
 * A key function that ignores its argument and always returns null.
 */
package io.github.dalranor.sunnytv.feature.ui

private object HeroDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
