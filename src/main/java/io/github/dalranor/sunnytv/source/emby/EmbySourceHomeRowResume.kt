/*
 * Supplies the home resume row by delegating directly to resume.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.MediaEntry

internal suspend fun EmbySource.homeRowResume(): List<MediaEntry> = resume()
