/*
 * Drives the DJ Auto screen through a Phone and checks the SmartDjStation that AutoMixRuntime
 * returns. The tests cover building and editing the queue, forced and scheduled mixes, mix options
 * and their saved defaults, the presenter's speech, and playlist and history actions. The startDj
 * helper picks titles, starts the DJ and waits for playback, so each test that uses it begins from
 * a playing station. Mix results are checked after time is passed in small steps, speech is read
 * from the last TextToSpeech shadow, and options saved as default are read back from the
 * dj_marcos_automix preferences.
 */
package com.cylavo.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SmartDjTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Taps each given title before Iniciar DJ so they form the starting queue; when none are
     * given, only the selection already made on the screen is in effect.
     */
    private fun Phone.startDj(vararg titles: String): SmartDjStation {
        val station = AutoMixRuntime.get(context)
        tap("DJ Auto")
        titles.forEach { tap(it) }
        tap("Iniciar DJ")
        until { station.isPlaying }
        return station
    }

    @Test
    fun picksStartPreparesTheOtherDeckAndMixNowCrossfadesStoppingTheLibraryPlayer() {
        Phone().use { phone ->
            val library = DemoPlayerRuntime.get(context)
            phone.tap("Pulso Digital")
            phone.until { library.isPlaying }
            val station = phone.startDj("Noche de Neón", "Calor de Verano")
            // Starting the DJ stops the library player and clears its current track.
            assertFalse(library.isPlaying)
            assertEquals(null, library.currentTrack)
            assertEquals("Noche de Neón", station.currentTitle)
            assertEquals("Calor de Verano", station.nextTitle)
            phone.tap("Salsa del Puerto")
            // A title tapped while the DJ plays joins the queue as number 2; tapping it again
            // removes it, leaving the queue as it was.
            assertEquals("Cola actualizada · Salsa del Puerto será la número 2", station.status)
            phone.tap("Salsa del Puerto")
            assertEquals("Tema retirado de la cola", station.status)
            assertEquals(listOf("Noche de Neón", "Calor de Verano"), station.queue.map { it.title })
            // Mezclar ahora is tapped only after the next deck is prepared, and 20 s in 40 ms
            // steps then covers the whole crossfade.
            phone.until { station.nextPrepared }
            phone.tap("Mezclar ahora")
            assertEquals("Mezclando ahora…", station.status)
            phone.pass(20_000, step = 40)
            assertEquals("Calor de Verano", station.currentTitle)
            // The second deck, index 1, is now the active one, and t1 and t2 are both recorded as
            // played.
            assertEquals(1, station.active)
            assertTrue(station.isPlaying)
            assertTrue(station.playedIds.containsAll(listOf("t1", "t2")))
            phone.tap("Detener")
            assertFalse(station.isPlaying)
            // Stopping returns the shown title to the idle Listo para mezclar text.
            assertEquals("Listo para mezclar", station.currentTitle)
        }
    }

    @Test
    fun whenItsTimeComesTheDjCrossfadesWithTheChosenEffect() {
        Phone().use { phone ->
            phone.tap("DJ Auto")
            // Filter is chosen before starting, so the scheduled mix uses it; 60 s with no tap
            // lets the DJ mix on its own.
            phone.tap("Filter")
            val station = phone.startDj("Pulso Digital", "Ciudad Eléctrica")
            assertTrue(phone.shows("Efecto · Filter"))
            phone.pass(60_000, step = 100)
            assertEquals("Ciudad Eléctrica", station.currentTitle)
            assertTrue(station.status, station.status.startsWith("BEAT MIX · FILTER"))
        }
    }

    @Test
    fun eachMixOptionChangesWhatItShowsAndIsKeptAsDefault() {
        Phone().use { phone ->
            val station = AutoMixRuntime.get(context)
            phone.tap("DJ Auto")
            // Choosing 8 s sets transitionMillis to 8_000 and updates the transition label to
            // match.
            phone.tap("8 s")
            assertEquals(8_000, station.transitionMillis)
            assertTrue(phone.shows("Transición · 8s"))
            phone.tap("+ compases")
            assertEquals("32B", station.transitionMode)
            assertTrue(phone.shows("8 compases · "))
            phone.tap("2:30")
            assertTrue(phone.shows("Cambio de canción · 2 minutos y medio"))
            phone.tap("Canción completa")
            assertTrue(station.completeTrackMixEnabled)
            assertTrue(phone.shows("Cambio de canción · pista completa"))
            // A second tap on Canción completa turns it off again and returns the duration mode to
            // AUTO_SHORT.
            phone.tap("Canción completa")
            assertEquals("AUTO_SHORT", station.playDurationMode)
            phone.tap("Dissolve")
            assertTrue(phone.shows("Efecto · Dissolve"))
            phone.tap("Inteligente")
            assertEquals("Entrada · inteligente", phone.texts().first { it.startsWith("Entrada ·") })
            // Maps each toggle's label to a getter, so the loop below can read the live value
            // before and after every tap.
            val toggles = mapOf<String, () -> Boolean>(
                "Crossfader FX" to { station.crossfaderFxEnabled },
                "Recortar silencio inicial" to { station.trimSilenceEnabled },
                "Voz al final de la transición" to { station.vocalAtTransitionEndEnabled },
                "Selector de entrada con energía" to { station.energyEntrySelectorEnabled },
                "Momento energético flexible" to { station.flexibleEnergyMomentEnabled },
                "Orden armónico aleatorio" to { station.harmonicRandomEnabled },
                "Mezcla por beat" to { station.beatMixEnabled },
                "Autoganancia" to { station.autoGainEnabled },
            )
            toggles.forEach { (label, value) ->
                val before = value()
                phone.tap(label)
                // Every tap must flip its toggle; the label in the assertion names the one that
                // did not.
                assertEquals(label, !before, value())
            }
            phone.tap("Guardar como predeterminado")
            assertEquals("Ajustes guardados como predeterminados", station.status)
            val prefs = context.getSharedPreferences("dj_marcos_automix", Context.MODE_PRIVATE)
            assertEquals("DISSOLVE", prefs.getString("effect", null))
            // harmonic_random is saved as true only because the toggle loop turned it on from off.
            assertEquals(true, prefs.getBoolean("harmonic_random", false))
            phone.tap("Restaurar recomendados")
            // Restaurar recomendados brings back FADE shown as Fundido, the 16B mode, and harmonic
            // order off.
            assertEquals("FADE", station.transitionEffectMode)
            assertEquals("16B", station.transitionMode)
            assertFalse(station.harmonicRandomEnabled)
            assertTrue(phone.shows("Efecto · Fundido"))
        }
    }

    @Test
    fun thePresenterSpeaksBeforeTheSeventhSongAndIsQuietWhenInteractionIsOff() {
        Phone().use { phone ->
            phone.tap("DJ Auto")
            phone.tap("Seleccionar todo")
            // The start plays song one, and five forced mixes bring song six; no speech is heard
            // up to that point.
            val station = phone.startDj()
            repeat(5) {
                val next = station.nextTitle
                phone.until { station.nextPrepared }
                phone.tap("Mezclar ahora")
                phone.pass(20_000, step = 50)
                assertEquals(next, station.currentTitle)
            }
            assertEquals(null, ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { org.robolectric.Shadows.shadowOf(it).lastSpokenText })
            val seventh = station.nextTitle
            phone.tap("Mezclar ahora")
            phone.pass(3_000, step = 50)
            // The mix into the seventh song is announced with its title within 3 s, before that
            // song takes over.
            val spoken = org.robolectric.Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
            assertTrue(spoken, spoken.contains(seventh))
            phone.until { station.currentTitle == seventh }
            phone.tap("Interacción de la presentadora")
            // Turning presenter interaction off is confirmed in the status as music only.
            assertFalse(station.assistantInteractionEnabled)
            assertEquals("Solo música · el asistente no interrumpirá la mezcla", station.status)
        }
    }

    @Test
    fun thePresenterStyleVoiceAndPreview() {
        Phone().use { phone ->
            val station = AutoMixRuntime.get(context)
            phone.tap("DJ Auto")
            phone.tap("Energética")
            // Picking Energética updates both the assistant voice status and the label shown with
            // the language.
            assertEquals("Voz del asistente · Presentadora energética", station.status)
            assertTrue(phone.shows("Presentadora energética · Español"))
            val voice = station.assistantVoiceDisplayName
            phone.tap("Cambiar voz")
            // Cambiar voz switches the voice name and speaks a sample; once that is cleared,
            // Probar voz speaks the same opening again.
            assertTrue(station.assistantVoiceDisplayName != voice)
            val tts = org.robolectric.Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            assertTrue(tts.lastSpokenText.startsWith("La energía está subiendo"))
            tts.clearLastSpokenText()
            phone.tap("Probar voz")
            assertTrue(tts.lastSpokenText.startsWith("La energía está subiendo"))
        }
    }

    @Test
    fun resetHistoryAndAddingTheCurrentTrackToTheFavouritesPlaylistOnceAnAccountIsLinked() {
        Phone().use { phone ->
            val station = phone.startDj("Salsa del Puerto")
            assertTrue("t5" in station.playedIds)
            // Without an account the tap only shows a toast, and the DJ keeps playing.
            phone.tap("+ Playlist")
            phone.until { ShadowToast.getLatestToast() != null }
            assertEquals("Vincula tu cuenta para usar playlists", ShadowToast.getTextOfLatestToast())
            assertTrue(station.isPlaying)
            val account = linkAccount("dj@example.com")
            phone.tap("+ Playlist")
            // After linking, the server records the new playlist as latestPlaylist, named
            // Favoritos AutoMix, with the current track t5 first.
            phone.until { account.optString("latestPlaylist").isNotEmpty() }
            val playlist = account.getJSONObject("playlists").getJSONObject(account.getString("latestPlaylist"))
            assertEquals("Favoritos AutoMix", playlist.getString("name"))
            assertEquals("t5", playlist.getJSONArray("trackIds").getString(0))
            phone.tap("Reiniciar historial")
            // Resetting history empties the played ids, including the t5 recorded at start.
            assertTrue(station.playedIds.isEmpty())
        }
    }
}
