/*
 * Tests the live radio through LiveRadioRuntime against RadioStation, whose on-air song changes
 * with time, so expected titles are re-read inside until loops instead of being fixed. The cases
 * check that the radio and the library player silence each other, and that pause, resume and stop
 * move the status through fixed texts. They also check that a stream error waits out a back-off
 * before reconnecting, and that focus lost while connecting keeps the stream silent until focus
 * returns. The last two tests register ShadowMediaPlayer media info for the stream source before
 * the Phone starts, so the radio's player uses that info when it opens the stream.
 */
package com.cylavo.app

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import com.cylavo.server.RadioStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LiveRadioTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun theRadioPlaysShowsWhatIsOnAirPausesResumesStopsAndSilencesTheLibraryPlayer() {
        Phone().use { phone ->
            val library = DemoPlayerRuntime.get(context)
            phone.tap("Noche de Neón")
            phone.until { library.isPlaying }
            phone.tap("Radio")
            phone.tap("Escuchar radio")
            val radio = LiveRadioRuntime.get(context)
            // The station plays in real time: what is on air is read again at each check.
            phone.until { radio.isPlaying && radio.nowTitle == RadioStation.onAir().title }
            assertFalse(library.isPlaying)
            assertEquals("Transmisión en vivo", radio.status)
            assertTrue(phone.shows(radio.nowTitle) && phone.shows(radio.nowArtist))
            val before = radio.nowTitle
            // Once the station ends its song, 9 s pass so the feed is read again, and the new
            // title and artist replace the old ones.
            RadioStation.finishSong()
            phone.pass(9_000, step = 100)
            phone.until { radio.nowTitle != before && radio.nowTitle == RadioStation.onAir().title }
            assertEquals(RadioStation.onAir().artist, radio.nowArtist)
            phone.tap("Pausar radio")
            assertFalse(radio.isPlaying)
            assertEquals("Radio en pausa", radio.status)
            phone.tap("Escuchar radio")
            assertTrue(radio.isPlaying)
            phone.tap("Detener radio")
            // Stop, unlike pause, leaves the radio inactive and resets its status to ready.
            assertFalse(radio.isActive)
            assertEquals("Lista para transmitir", radio.status)
            phone.tap("Inicio")
            // After a stop, playing the library and then the radio again must still silence the
            // library.
            phone.tap("Noche de Neón")
            phone.until { library.isPlaying }
            phone.tap("Radio")
            phone.tap("Escuchar radio")
            phone.until { radio.isPlaying }
            assertFalse(library.isPlaying)
        }
    }

    @Test
    fun aStreamErrorReconnectsAfterItsBackOff() {
        // Registers an hour-long stream that prepares at once and reports a server-died error 2 s
        // into playback.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("https://stream.nova-radio.example/live.mp3"),
            ShadowMediaPlayer.MediaInfo(3_600_000, 0).apply { scheduleErrorAtOffset(2_000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0) }
        )
        Phone().use { phone ->
            val radio = LiveRadioRuntime.get(context)
            phone.tap("Radio")
            phone.tap("Escuchar radio")
            phone.until { radio.isPlaying }
            // Just past the error, the radio is silent and announces a 2 s back-off; 1 s later it
            // is still waiting, and 600 ms after that it has reconnected.
            phone.pass(2_100, step = 50)
            assertFalse(radio.isPlaying)
            assertEquals("Recuperando la señal · reconectando en 2 s", radio.status)
            phone.pass(1_000, step = 50)
            assertFalse(radio.isPlaying)
            phone.pass(600, step = 50)
            assertTrue(radio.isPlaying)
            assertEquals("Transmisión en vivo", radio.status)
        }
    }

    @Test
    fun aCallWhileTheStreamConnectsKeepsItSilentUntilFocusReturns() {
        // The same stream, but it takes 1 s to prepare, so the focus loss lands before playback
        // could begin.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("https://stream.nova-radio.example/live.mp3"),
            ShadowMediaPlayer.MediaInfo(3_600_000, 1_000)
        )
        Phone().use { phone ->
            val radio = LiveRadioRuntime.get(context)
            phone.tap("Radio")
            phone.tap("Escuchar radio")
            val focus = shadowOf(context.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            // 1.5 s covers the preparation, yet the radio stays paused for the other app;
            // regaining focus starts it at once.
            phone.pass(1_500, step = 50)
            assertFalse(radio.isPlaying)
            assertEquals("Radio pausada por otra aplicación", radio.status)
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
            assertTrue(radio.isPlaying)
            assertEquals("Transmisión en vivo", radio.status)
        }
    }
}
