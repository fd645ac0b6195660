/*
 * Declares a fixed set of three profile constants.
 */
package io.github.dalranor.sunnytv.core.model

enum class EmbyProfile { STANDARD, UGREEN, JELLYFIN }
