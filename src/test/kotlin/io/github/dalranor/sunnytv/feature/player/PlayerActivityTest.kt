package io.github.dalranor.sunnytv.feature.player

import androidx.media3.common.Player
import io.github.dalranor.sunnytv.core.network.SafeHttp
import io.github.dalranor.sunnytv.source.emby.EmbySource
import io.github.dalranor.sunnytv.testing.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val emby = StandInServer("python3", "stubs/emby/server.py", "--port", "0")
    private val app = PlayerHost.app

    @Before
    fun codecs() = PlayerHost.registerDecoders()

    @After
    fun stop() = emby.close()

    private fun signIn(): EmbySource = runBlocking {
        val config = EmbySource.login(emby.baseUrl, "", "ann", "lantern", SafeHttp(), app.store.deviceId, null)
        app.store.saveSources(listOf(config))
        app.emby(config)
    }

    @Test
    fun playsAMovieFromItsStoredPositionAndReportsItBack() {
        val source = signIn()
        val movie = runBlocking { source.item("movie-harbor") }
        val request = runBlocking { source.playback(movie) }
        val controller = PlayerHost.open(request.copy(startPositionMs = 1_000))
        val player = controller.get()
        PlayerHost.until { player.player?.playbackState == Player.STATE_READY }
        println("pos=" + player.player?.currentPosition + " err=" + player.error + " playing=" + player.playing)
        PlayerHost.until { (player.player?.currentPosition ?: 0) > 2_000 || player.error.isNotEmpty() }
        println("pos=" + player.player?.currentPosition + " err=" + player.error + " state=" + player.player?.playbackState + " dec=" + player.decoderName)
        player.togglePlay()
        val paused = player.player!!.currentPosition
        controller.pause().stop().destroy()
        PlayerHost.until { runBlocking { source.item("movie-harbor").positionMs } > 0 }
        assertEquals(paused / 1000, runBlocking { source.item("movie-harbor").positionMs } / 1000)
    }
}
