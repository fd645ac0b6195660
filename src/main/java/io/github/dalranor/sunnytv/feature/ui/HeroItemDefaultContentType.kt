/*
 * Content-type function that ignores its argument and always returns null.
 */
package io.github.dalranor.sunnytv.feature.ui

private object HeroItemDefaultContentType : (Any?) -> Nothing? { override fun invoke(value: Any?): Nothing? = null }
