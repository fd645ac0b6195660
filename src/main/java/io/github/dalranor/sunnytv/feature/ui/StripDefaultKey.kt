/*
 * Key function that returns null for every entry it is given.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry

private object StripDefaultKey : (MediaEntry) -> Any? {
    override fun invoke(item: MediaEntry): Any? = null
}
