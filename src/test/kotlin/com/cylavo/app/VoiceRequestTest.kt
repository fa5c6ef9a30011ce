/*
 * Checks what the app's players do with spoken phrases, driving the Phone helper to tap, wait and
 * answer the speech recogniser. One test covers the Inicio player (a genre plays track after
 * track; a phrase with no music gives a toast), the other DJ Auto (a mix starts the station; an
 * artist request queues after the current song).
 */
package com.cylavo.app

import android.content.Context
import android.speech.RecognizerIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoiceRequestTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun Phone.say(phrase: String) {
        tap("Pedir por voz")
        // peek, not next, leaves the request pending so that answer can still take it and hand the
        // result to the app.
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.action)
        answer(android.app.Activity.RESULT_OK, android.content.Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(phrase)))
    }

    @Test
    fun aGenreNamedOnInicioPlaysItsTracksOneAfterAnother() {
        Phone().use { phone ->
            val player = DemoPlayerRuntime.get(context)
            // The phrase is upper case while the expected genre is Reggaeton, so the lookup has to
            // ignore case.
            phone.say("pon algo de REGGAETON")
            // until polls in real time, up to 40 s, so the player's background preparation can
            // finish.
            phone.until { player.isPlaying && player.queuedPrepared }
            val first = checkNotNull(player.currentTrack)
            assertEquals("Reggaeton", first.genre)
            assertEquals("Asistente · 1/2 de Reguetón", player.radioMessage)
            phone.slide(0.9f)
            phone.pass(5_000, step = 40)
            assertEquals("Reggaeton", player.currentTrack?.genre)
            assertTrue(player.currentTrack != first)
            phone.say("pon ópera")
            assertEquals("No encontré música para «pon ópera»", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun onDjAutoAVoiceRequestStartsTheDjOrQueuesAfterTheCurrentSong() {
        Phone().use { phone ->
            val station = AutoMixRuntime.get(context)
            phone.tap("DJ Auto")
            phone.say("mezcla house y salsa")
            phone.until { station.isPlaying }
            assertTrue(station.genreBlockMode)
            // Comparing as a set means every queued track belongs to one of the two families and
            // each family appears at least once.
            val families = station.queue.map(::voiceGenreFamily).toSet()
            assertEquals(setOf("Electrónica", "Salsa"), families)
            val current = station.currentTitle
            phone.say("ahora luna vega")
            phone.until { station.status.startsWith("Asistente DJ · ") && station.nextTitle in listOf("Noche de Neón", "Baila Conmigo") }
            assertEquals(current, station.currentTitle)
            // Drops the first entry, taken as the current song, and sorts so the two artist songs
            // may be queued in either order.
            assertEquals(listOf("Noche de Neón", "Baila Conmigo").sorted(), station.queue.drop(1).map { it.title }.sorted())
            assertFalse(station.isPreparing)
        }
    }
}
