/*
 * One browsed directory, with its display path, optional parent, child folders and owning source
 * id.
 */
package io.github.dalranor.sunnytv.source.clouddrive

import io.github.dalranor.sunnytv.core.model.MediaEntry

class DavFolderPage internal constructor(
    val directory: String,
    val displayPath: String,
    val parent: String?,
    val folders: List<MediaEntry>,
    internal val sourceId: String
)
