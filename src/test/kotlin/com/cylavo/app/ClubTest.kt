/*
 * Drives the Club screen's two-deck mixer through a Phone and reads the results from proDjMixer
 * and from the library player that DemoPlayerRuntime returns. Every test loads its decks with the
 * load helper before playing them, because a deck that is not ready refuses to play. The checks
 * cover three things: deck playback and the library player silence each other; a mix waits for the
 * next bar before the crossfader moves from −1 to 1; and a transient loss of audio focus cancels a
 * mix that is still pending.
 */
package com.cylavo.app

import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClubTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Loads a title onto a deck, then waits until the status names that deck as ready with the
     * track's BPM from demoTracks, so later taps never reach a deck that is still loading.
     */
    private fun Phone.load(title: String, deck: String) {
        tap(title)
        tap("Cargar en $deck")
        until { proDjMixer?.status == "Deck $deck listo · ${demoTracks.first { it.title == title }.bpm} BPM" }
    }

    @Test
    fun bothDecksLoadPlaySyncAndAMixMovesTheCrossfaderOnTheNextBar() {
        Phone().use { phone ->
            val library = DemoPlayerRuntime.get(context)
            phone.tap("Pulso Digital")
            phone.until { library.isPlaying }
            phone.tap("Club")
            phone.load("Noche de Neón", "A")
            phone.load("Calor de Verano", "B")
            val mixer = checkNotNull(proDjMixer)
            // With no downbeat marked yet, the deck shows its BPM followed by "sin grid".
            assertTrue(phone.shows("Noche de Neón") && phone.shows("96 BPM · sin grid"))
            phone.tap("Play A")
            assertTrue(mixer.playingA)
            // Starting deck A has silenced the library player that was playing before the Club
            // screen opened.
            assertFalse(library.isPlaying)
            phone.tap("BEAT SYNC")
            // BEAT SYNC makes deck B follow deck A's 96 BPM, and the status reports that lock.
            assertTrue(mixer.syncLocked)
            assertEquals("BEAT LOCK: Deck B siguiendo a 96 BPM", mixer.status)
            phone.tap("Mezclar")
            // Mezclar only schedules the mix, so the crossfader stays at −1 (all A) until the next
            // bar comes.
            assertEquals(-1f, mixer.crossfader)
            phone.pass(2_600, step = 50)
            assertTrue(mixer.playingB)
            // Deck B is playing within 2.6 s, and after 11 s more the crossfader has reached 1
            // (all B) and the mix reports it is done.
            phone.pass(11_000, step = 50)
            assertEquals(1f, mixer.crossfader)
            assertEquals("Mezcla completada · Deck B al aire", mixer.status)
            phone.tap("Pausar todo")
            assertFalse(mixer.playingA || mixer.playingB)
            assertEquals("DJ Pro en pausa", mixer.status)
        }
    }

    @Test
    fun cueDownbeatNudgeAndTheCrossfaderOnADeck() {
        Phone().use { phone ->
            phone.tap("Club")
            phone.tap("Play A")
            val mixer = checkNotNull(proDjMixer)
            // Play A on a deck with nothing loaded is refused with a status message instead of
            // starting.
            assertEquals("Primero carga y espera que el Deck A esté listo", mixer.status)
            phone.load("Pulso Digital", "A")
            phone.load("Ciudad Eléctrica", "B")
            phone.tap("Play A")
            phone.pass(2_000, step = 50)
            phone.tap("CUE A")
            phone.tap("Golpe 1 A")
            // Marking beat 1 after setting the cue sets gridA, and the label changes from sin grid
            // to grid marcado.
            assertTrue(mixer.gridA)
            assertTrue(phone.shows("124 BPM · grid marcado"))
            phone.pass(3_000, step = 50)
            phone.tap("Ir a CUE A")
            assertEquals("Deck A regresó al CUE", mixer.status)
            phone.tap("+ fase")
            assertEquals("Fase adelantada 20 ms", mixer.status)
            phone.slide(0.75f)
            // The slider at 0.75 of its travel maps onto the −1..1 crossfader as 0.75 × 2 − 1 =
            // 0.5.
            assertEquals(0.5f, mixer.crossfader, 0.01f)
            DemoPlayerRuntime.get(context).play(0)
            phone.until { DemoPlayerRuntime.get(context).isPlaying }
            // Playing from the library stops deck A, so only one source sounds at a time.
            assertFalse(mixer.playingA)
        }
    }

    @Test
    fun aCallWhileAMixWaitsForItsBarStopsTheMix() {
        Phone().use { phone ->
            phone.tap("Club")
            phone.load("Noche de Neón", "A")
            phone.load("Calor de Verano", "B")
            val mixer = checkNotNull(proDjMixer)
            phone.tap("Play A")
            phone.tap("Mezclar")
            // The transient focus loss arrives while the mix still waits for its bar; 3 s later
            // neither deck plays and the crossfader never left −1.
            shadowOf(context.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            phone.pass(3_000, step = 50)
            assertFalse(mixer.playingA || mixer.playingB)
            assertEquals(-1f, mixer.crossfader)
        }
    }
}
