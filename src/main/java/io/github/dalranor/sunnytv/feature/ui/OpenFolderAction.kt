/*
 * Click action that opens a folder entry by passing its path to browse.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.core.model.MediaEntry

internal class OpenFolderAction(private val browse: (String?) -> Unit, private val folder: MediaEntry) : () -> Unit {
    override operator fun invoke() {
        this.browse(this.folder.path)
    }

}
