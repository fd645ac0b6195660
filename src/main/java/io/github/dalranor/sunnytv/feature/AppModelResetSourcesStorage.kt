/*
 * Resets the stored sources, then clears cached media formats and artwork.
 */
package io.github.dalranor.sunnytv.feature

internal suspend fun AppModel.resetSourcesStorage() {
    app.store.resetSources()
    app.mediaFormats.clear()
    app.clearArtwork()
}
