/*
 * Keeps the app's state in two private preference files: "config" for sources, settings, the
 * device id, update flags and other values, and "positions" for playback positions, whose keys
 * begin with the source id and a colon. Sources are stored as one JSON array string that is
 * rewritten whole on each save. Settings are one JSON object keyed by AppSettings field names,
 * read and written through reflection with encode and decode. Every update preference change goes
 * through updatePreference, which also raises a shared revision counter.
 */
package io.github.dalranor.sunnytv.core.storage

import android.content.Context
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.SeriesSubtitleChoice
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.model.SourceReplacement
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's persistent store in private preferences: sources, settings, the device id, playback
 * positions, update preferences, remembered series subtitles and the last playback diagnostic.
 * Every instance reads the same preferences, so a new store sees what another one saved.
 */
class ConfigStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("config", Context.MODE_PRIVATE)
    private val positions = context.applicationContext.getSharedPreferences("positions", Context.MODE_PRIVATE)

    /** A random id made on first use and kept, which media servers see as this device. */
    val deviceId: String
        get() = prefs.getString(DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            // apply() writes to disk later but updates the in-memory preferences at once, so the
            // next read in this process gets the same id.
            prefs.edit().putString(DEVICE_ID, it).apply()
        }

    @Synchronized
    fun sources(): List<SourceConfig> {
        // A missing key yields "[]", and a corrupt string falls back to an empty array, so callers
        // get an empty list rather than an exception.
        val array = runCatching { JSONArray(prefs.getString(SOURCES, "[]")) }.getOrDefault(JSONArray())
        // Entries that are not objects, or that decodeSource rejects, are skipped silently.
        return (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let(::decodeSource) }
    }

    @Synchronized
    fun saveSources(sources: List<SourceConfig>) {
        prefs.edit().putString(SOURCES, JSONArray(sources.map(::encodeSource)).toString()).apply()
    }

    /** Replaces one stored source as SourceReplacement allows and returns the new list. */
    @Synchronized
    fun replaceSource(original: SourceConfig, updated: SourceConfig): List<SourceConfig> =
        SourceReplacement.replace(sources(), original, updated).also(::saveSources)

    @Synchronized
    fun resetSources() {
        // Positions belong to sources, so resetting the sources clears every stored position too.
        prefs.edit().remove(SOURCES).apply()
        positions.edit().clear().apply()
    }

    /** Forgets the playback positions kept for one source. */
    fun removePositions(sourceId: String) {
        // The keys are read from the live preferences before the editor applies. The trailing
        // colon keeps source "a" from removing keys of source "ab", such as "ab:item".
        positions.edit().apply {
            positions.all.keys.filter { it.startsWith("$sourceId:") }.forEach(::remove)
        }.apply()
    }

    /** The stored settings; a setting that was never saved keeps its default. */
    fun settings(): AppSettings {
        // A setting string that is missing or does not parse as JSON gives all defaults.
        val json = prefs.getString(SETTINGS, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return AppSettings()
        return AppSettings().also { settings ->
            settingFields.forEach { field ->
                if (json.has(field.name)) {
                    // A value of the wrong shape keeps that field's default. For example, a stored
                    // "x" for an Int field becomes null, because it is not a Number.
                    runCatching { decode(json.get(field.name), field.genericType) }
                        .getOrNull()?.let { field.set(settings, it) }
                }
            }
        }
    }

    fun saveSettings(settings: AppSettings) {
        val json = JSONObject()
        // org.json drops a key that is put with null, so a null setting is not written and reads
        // back as its default.
        settingFields.forEach { field -> json.put(field.name, encode(field.get(settings))) }
        prefs.edit().putString(SETTINGS, json.toString()).apply()
    }

    fun seriesSubtitle(sourceId: String, seriesId: String): SeriesSubtitleChoice? {
        // A blank series id has no remembered choice, and saveSeriesSubtitle ignores it in the
        // same way.
        if (seriesId.isBlank()) return null
        val json = prefs.getString(seriesKey(sourceId, seriesId), null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        // Missing fields read as "" or false, because of the opt getters.
        return SeriesSubtitleChoice(
            language = json.optString("language"),
            title = json.optString("title"),
            codec = json.optString("codec"),
            external = json.optBoolean("external"),
        )
    }

    fun saveSeriesSubtitle(sourceId: String, seriesId: String, choice: SeriesSubtitleChoice) {
        if (seriesId.isBlank()) return
        val json = JSONObject().put("language", choice.language).put("title", choice.title)
            .put("codec", choice.codec).put("external", choice.external)
        prefs.edit().putString(seriesKey(sourceId, seriesId), json.toString()).apply()
    }

    /**
     * Returns "" when nothing has been saved.
     */
    fun playbackDiagnostic(): String = prefs.getString(PLAYBACK_DIAGNOSTIC, "").orEmpty()

    fun savePlaybackDiagnostic(text: String) {
        prefs.edit().putString(PLAYBACK_DIAGNOSTIC, text).apply()
    }

    fun githubAutomaticUpdates(): Boolean = prefs.getBoolean(GITHUB_AUTO, false)

    /**
     * Every update setter goes through updatePreference, so each change raises the revision.
     */
    fun setGithubAutomaticUpdates(enabled: Boolean) = updatePreference { putBoolean(GITHUB_AUTO, enabled) }

    /** Turns automatic updates on with the channel they download from. */
    fun enableGithubAutomaticUpdates(channel: String) =
        updatePreference { putBoolean(GITHUB_AUTO, true).putString(UPDATE_CHANNEL, channel) }

    /**
     * Only the flag is cleared; the stored download channel is kept.
     */
    fun disableGithubAutomaticUpdates() = setGithubAutomaticUpdates(false)

    fun githubUpdateFallbackOnly(): Boolean = prefs.getBoolean(GITHUB_ONLY, false)

    fun setGithubUpdateFallbackOnly(only: Boolean) = updatePreference { putBoolean(GITHUB_ONLY, only) }

    fun automaticUpdateDownloadChannel(): String? = prefs.getString(UPDATE_CHANNEL, null)

    /** Grows with every change of an update preference, so a running update can tell it is stale. */
    fun githubUpdatePreferenceRevision(): Long = prefs.getLong(UPDATE_REVISION, 0L)

    fun webDavUpdatesEnabled(): Boolean = prefs.getBoolean(WEBDAV_UPDATES, false)

    fun setWebDavUpdatesEnabled(enabled: Boolean) = updatePreference { putBoolean(WEBDAV_UPDATES, enabled) }

    fun automaticUpdates(): Boolean = prefs.getBoolean(AUTOMATIC_UPDATES, false)

    fun setAutomaticUpdates(enabled: Boolean) = updatePreference { putBoolean(AUTOMATIC_UPDATES, enabled) }

    @Synchronized
    private fun updatePreference(change: android.content.SharedPreferences.Editor.() -> Unit) {
        // commit() writes synchronously, so the new revision is stored before the call returns.
        prefs.edit().apply(change).putLong(UPDATE_REVISION, githubUpdatePreferenceRevision() + 1).commit()
    }

    /**
     * For example, source "s1" and series "42" give the key "seriesSubtitle:s1:42".
     */
    private fun seriesKey(sourceId: String, seriesId: String) = "seriesSubtitle:$sourceId:$seriesId"

    private fun encodeSource(source: SourceConfig) = JSONObject()
        .put("id", source.id).put("kind", source.kind.name).put("name", source.name)
        .put("baseUrl", source.baseUrl).put("userId", source.userId).put("username", source.username)
        .put("secret", source.secret).put("embyProfile", source.embyProfile.name)
        .put("serverId", source.serverId).put("lanTlsCertificate", source.lanTlsCertificate)

    private fun decodeSource(json: JSONObject): SourceConfig? {
        // A source whose kind matches no SourceKind name is dropped, and so is one with a blank
        // id. An unknown profile falls back to STANDARD.
        val kind = SourceKind.entries.firstOrNull { it.name == json.optString("kind") } ?: return null
        return SourceConfig(
            id = json.optString("id").ifBlank { return null },
            kind = kind,
            name = json.optString("name"),
            baseUrl = json.optString("baseUrl"),
            userId = json.optString("userId"),
            username = json.optString("username"),
            secret = json.optString("secret"),
            embyProfile = EmbyProfile.entries.firstOrNull { it.name == json.optString("embyProfile") }
                ?: EmbyProfile.STANDARD,
            serverId = json.optString("serverId"),
            lanTlsCertificate = json.optString("lanTlsCertificate"),
        )
    }

    private companion object {
        /**
         * These names are the stored keys, so renaming one makes the values already saved under it
         * unreachable.
         */
        const val DEVICE_ID = "deviceId"
        const val SOURCES = "sources"
        const val SETTINGS = "settings"
        const val PLAYBACK_DIAGNOSTIC = "playbackDiagnostic"
        const val GITHUB_AUTO = "githubAutomaticUpdates"
        const val GITHUB_ONLY = "githubUpdateFallbackOnly"
        const val UPDATE_CHANNEL = "automaticUpdateDownloadChannel"
        const val UPDATE_REVISION = "githubUpdatePreferenceRevision"
        const val WEBDAV_UPDATES = "webDavUpdates"
        const val AUTOMATIC_UPDATES = "automaticUpdates"

        /** The settings' own fields, read and written by name so that new settings keep their defaults. */
        val settingFields = AppSettings::class.java.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) }
            .onEach { it.isAccessible = true }

        /**
         * Recursive: collections become arrays and maps become objects with toString keys, so
         * nested enums end up as their names.
         */
        fun encode(value: Any?): Any? = when (value) {
            is Collection<*> -> JSONArray(value.map(::encode))
            is Map<*, *> -> JSONObject().also { json -> value.forEach { (key, item) -> json.put(key.toString(), encode(item)) } }
            is Enum<*> -> value.name
            else -> value
        }

        fun decode(value: Any, type: java.lang.reflect.Type): Any? {
            // A type that is not parameterized has no arguments, and its raw type is the type
            // itself.
            val raw = (type as? ParameterizedType)?.rawType ?: type
            val arguments = (type as? ParameterizedType)?.actualTypeArguments.orEmpty()
            // Wildcards, such as the one a Kotlin List<out X> carries, resolve to their upper
            // bound. A missing argument is read as String. For Map<String, Int>, element(1) is
            // Integer.
            fun element(index: Int) = arguments.getOrNull(index)?.let {
                (it as? java.lang.reflect.WildcardType)?.upperBounds?.first() ?: it
            } ?: String::class.java
            return when (raw) {
                String::class.java -> value as? String
                java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value as? Boolean
                // JSON numbers come back as whatever Number type org.json parsed, so each one is
                // converted. A Long saved as 5 reads back as an Integer and becomes 5L here.
                Integer.TYPE, Integer::class.java -> (value as? Number)?.toInt()
                java.lang.Long.TYPE, java.lang.Long::class.java -> (value as? Number)?.toLong()
                java.lang.Float.TYPE, java.lang.Float::class.java -> (value as? Number)?.toFloat()
                java.lang.Double.TYPE, java.lang.Double::class.java -> (value as? Number)?.toDouble()
                // A value that is not a JSONArray throws here, and the runCatching in settings()
                // turns that into the default. Elements that decode to null are dropped.
                List::class.java, Set::class.java -> (value as JSONArray).let { array ->
                    (0 until array.length()).mapNotNull { decode(array.get(it), element(0)) }
                }.let { if (raw == Set::class.java) it.toSet() else it }
                // Map keys stay strings, and entries whose values decode to null are left out.
                Map::class.java -> (value as JSONObject).let { json ->
                    json.keys().asSequence().mapNotNull { key -> decode(json.get(key), element(1))?.let { key to it } }.toMap()
                }
                else -> (raw as? Class<*>)?.takeIf { it.isEnum }?.enumConstants
                    ?.firstOrNull { (it as Enum<*>).name == value }
            }
        }
    }
}
