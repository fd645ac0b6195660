/*
 * Persists the model's current settings through app.store.saveSettings.
 */
package io.github.dalranor.sunnytv.feature

internal suspend fun AppModel.removeSourceSettings() {
    app.store.saveSettings(settings)
}
