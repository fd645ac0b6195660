/*
 * Supplies the home view list by delegating directly to views.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.MediaEntry

internal suspend fun EmbySource.homeViews(): List<MediaEntry> = views()
