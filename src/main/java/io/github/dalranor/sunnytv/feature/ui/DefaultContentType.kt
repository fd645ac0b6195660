/*
 * Content-type function that maps every item, including null, to null.
 */
package io.github.dalranor.sunnytv.feature.ui

private object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
