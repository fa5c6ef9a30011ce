/*
 * Checks the library player through the Phone and DemoPlayerRuntime: search filtering, playback
 * controls and seeking, the automatic crossfade into the recommended track, favourites, downloads
 * and the audio analyses. Tests that need an account call linkAccount first and then read the
 * JSONObject it returns, which holds what the server stored. The analysis test calls
 * analyzeAudioEntry and analyzeAudioOutro directly inside runBlocking. For a source that cannot be
 * read, it expects default-constructed results.
 */
package com.cylavo.app

import android.app.DownloadManager
import android.content.Context
import android.widget.Toast
import com.cylavo.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LibraryPlayerTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun searchPlayPauseResumeNextPreviousAndSeek() {
        Phone().use { phone ->
            val player = DemoPlayerRuntime.get(context)
            phone.tap("Explorar")
            // Matching ignores case on titles: SALSA finds Salsa del Puerto and hides Pulso
            // Digital.
            phone.type("Buscar canción", "SALSA")
            assertTrue(phone.shows("Salsa del Puerto"))
            assertFalse(phone.shows("Pulso Digital"))
            phone.type("SALSA", "luna vega")
            // The query also matches artists regardless of case, leaving exactly the two
            // demoTracks by that artist on screen.
            assertEquals(listOf("Noche de Neón", "Baila Conmigo"), demoTracks.filter { phone.shows(it.title) }.map { it.title })
            phone.tap("Noche de Neón")
            phone.until { player.isPlaying }
            assertEquals("Noche de Neón", player.currentTrack?.title)
            assertEquals("0:48", player.durationLabel)
            // loopBpm is checked on the demo data itself, independent of what is playing.
            assertEquals(90, demoTracks.first { it.title == "Salsa del Puerto" }.loopBpm)
            phone.tap("Pausar")
            assertFalse(player.isPlaying)
            phone.tap("Reproducir")
            assertTrue(player.isPlaying)
            // The recommendation is captured before Siguiente so the skip can be compared with it;
            // Anterior then returns to the first song.
            val recommended = checkNotNull(player.nextRecommendation)
            phone.tap("Siguiente")
            phone.until { player.isPlaying }
            assertEquals(recommended, player.currentTrack)
            phone.tap("Anterior")
            phone.until { player.isPlaying }
            assertEquals("Noche de Neón", player.currentTrack?.title)
            // Halfway through the 0:48 song is about 24 s, so the position must fall within 23–25
            // s.
            phone.slide(0.5f)
            assertTrue(player.positionLabel, player.mediaPlayer.currentPosition in 23_000..25_000)
        }
    }

    @Test
    fun aTrackCrossfadesIntoTheRecommendedOneBeforeItsAudibleEnd() {
        Phone().use { phone ->
            val player = DemoPlayerRuntime.get(context)
            phone.tap("Pulso Digital")
            // Waits until the queued next player is prepared and the outro analysis has set the
            // audible end, since the crossfade needs both.
            phone.until { player.isPlaying && player.queuedPrepared && player.currentAudibleEndMillis != null }
            val first = player.mediaPlayer
            val recommended = checkNotNull(player.nextRecommendation)
            assertEquals(50_450, player.currentAudibleEndMillis)
            // Seeking to 0.9 and letting 4 s pass must reach the crossfade point; afterwards a
            // different MediaPlayer instance plays the recommended track.
            phone.slide(0.9f)
            phone.pass(4_000, step = 40)
            assertEquals(recommended, player.currentTrack)
            assertNotEquals(first, player.mediaPlayer)
            assertTrue(player.isPlaying)
        }
    }

    @Test
    fun aFavouriteReachesTheServerAndTheMemoryAndFailsWithoutAnAccount() {
        Phone().use { phone ->
            DemoPlayerRuntime.get(context).play(0)
            phone.until { DemoPlayerRuntime.get(context).isPlaying }
            phone.tap("♡")
            phone.until { ShadowToast.getLatestToast() != null }
            assertEquals("Vincula tu cuenta para guardar favoritos", ShadowToast.getTextOfLatestToast())
        }
        // The in-memory session is cleared before linkAccount saves a new one for the second
        // Phone.
        currentAccountSession = null
        val account = linkAccount("ana@example.com")
        Phone().use { phone ->
            DemoPlayerRuntime.get(context).play(0)
            phone.until { DemoPlayerRuntime.get(context).isPlaying }
            phone.tap("♡")
            phone.until { !phone.shows("♡") }
            assertTrue(account.getJSONObject("favorites").has("t1"))
            val likes = context.getSharedPreferences("dj_marcos_personal_dj", Context.MODE_PRIVATE).getStringSet("ana_example.com_likes", emptySet())
            assertEquals(setOf("t1"), likes)
        }
    }

    @Test
    fun aDownloadGoesToDownloadManagerInTheAccountsFormat() {
        saveDownloadFormat(context, "WAV_8")
        Phone().use { phone ->
            phone.tap("Noche de Neón")
            phone.until { DemoPlayerRuntime.get(context).isPlaying }
            phone.tap("⬇")
            val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
            // Exactly one request is queued and its id is not known, so the scan takes the first
            // id that holds a request; that request's URI must carry t1 and the WAV_8 format saved
            // before the Phone started.
            assertEquals(1, manager.requestCount)
            assertEquals("${StandInServer.baseUrl}/download/t1.WAV_8", shadowOf((0L..999L).firstNotNullOf { manager.getRequest(it) }).uri.toString())
        }
    }

    @Test
    fun theAnalysesMeasureTheDecodedAudioAndFallBackOnUnreadableSources() {
        Phone().use {
            val url = demoTracks.first { it.title == "Pulso Digital" }.streamUrl
            runBlocking {
                val entry = context.analyzeAudioEntry(url, detectVocal = true)
                // Pulso Digital's decoded audio becomes audible at 400 ms, and its first voice is
                // found near 13 s, within a 200 ms window.
                assertEquals(400, entry.audibleStartMillis)
                assertTrue(entry.vocalStartMillis.toString(), entry.vocalStartMillis in 12_950..13_150)
                assertTrue(entry.vocalScanned)
                assertFalse(entry.energyPeakIsVocal)
                // The outro's first value, 50_450 ms, is the same audible end that the crossfade
                // test waits on.
                assertEquals(AudioOutroAnalysis(50_450, 52_000), context.analyzeAudioOutro(url))
                // An unreachable local URL yields the default analyses rather than an exception.
                assertEquals(AudioEntryAnalysis(), context.analyzeAudioEntry("http://127.0.0.1:1/none.wav", true))
                assertEquals(AudioOutroAnalysis(), context.analyzeAudioOutro("http://127.0.0.1:1/none.wav"))
            }
        }
    }
}
