/*
 * Writes the model's current settings to the app's store.
 */
package io.github.dalranor.sunnytv.feature

internal suspend fun AppModel.saveSettings() {
    app.store.saveSettings(settings)
}
