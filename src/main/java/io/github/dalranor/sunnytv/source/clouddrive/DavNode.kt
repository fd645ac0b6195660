/*
 * A WebDAV entry with its URL, name, folder flag and optional size.
 */
package io.github.dalranor.sunnytv.source.clouddrive

data class DavNode(val url: String, val name: String, val directory: Boolean, val bytes: Long?)
