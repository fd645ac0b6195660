/*
 * Lists the four kinds of source a SourceConfig can describe.
 */
package io.github.dalranor.sunnytv.core.model

enum class SourceKind { EMBY, CLOUDDRIVE, IPTV, FNOS }
