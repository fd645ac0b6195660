/*
 * Builds the playback request for the next item from the current request. It looks up the current
 * request's source and resolves subtitle and audio preferences. Where subtitle search is supported
 * and enabled, it also tries to restore a remembered series subtitle within 15 seconds. It then
 * asks the source for playback and applies the audio selection and the subtitle choice on top. The
 * current request's subtitle library key and audio preference scope carry over to the new request.
 */
package io.github.dalranor.sunnytv.feature.player

import io.github.dalranor.sunnytv.core.model.AudioPreference
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import io.github.dalranor.sunnytv.core.model.SubtitlePreference

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun PlayerActivity.nextPlaybackRequest(
    current: PlaybackRequest,
    item: MediaEntry,
): PlaybackRequest {
    // Fails fast when currentSource returns null for the current request.
    val source = currentSource(current) ?: throw IllegalStateException("source changed")
    val sourceConfig = source.config
    val preference = settings
    val subtitlePreference = SubtitlePreference.resolve(preference, item, current.subtitleLibraryKey)
    val rememberedSubtitle = if (
        sourceConfig.supportsSubtitleSearch && subtitlePreference.useRememberedSeriesSubtitle
    ) {
        app.store.seriesSubtitle(sourceConfig.id, item.seriesId)?.let { choice ->
            try {
                // The timeout catch must come before the CancellationException catch, since
                // TimeoutCancellationException is a subclass of it; timeouts and other failures
                // yield null, while real cancellation is rethrown.
                withTimeout(15_000L) {
                    source.ensureSeriesSubtitle(item, choice)
                }
            } catch (_: TimeoutCancellationException) {
                null
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                null
            }
        }
    } else {
        null
    }
    val audioPreference = AudioPreference.forMedia(
        preferences = preference.mediaAudioPreferences,
        item = item,
        scope = current.audioPreferenceScope,
    )
    // Audio is applied first and the scope re-copied, so the subtitle step sees the final audio
    // request.
    return source.playback(item, false, preferServerStream = preference.preferServerPlayback).let { playback ->
        val audioSelectedPlayback = AudioPreference.apply(playback, audioPreference)
            .copy(audioPreferenceScope = current.audioPreferenceScope)
        subtitlePreference.apply(
            request = audioSelectedPlayback,
            libraryKey = current.subtitleLibraryKey,
            remembered = rememberedSubtitle,
            fallbackTracks = item.tracks,
        )
    }
}
