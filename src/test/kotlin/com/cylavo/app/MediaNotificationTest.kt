/*
 * Reads the NotificationManager shadow to check that a single media notification follows whichever
 * source plays: the library player, the DJ station or the radio. It also checks that pressing the
 * notification's actions through the Phone drives that source. The notification carries the title
 * and artist as extras plus a MediaSession token, and its actions change with playback state.
 * Stopping a source removes the notification, while AutoMixPlaybackService.stopIfIdle removes it
 * only once nothing is playing.
 */
package com.cylavo.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaNotificationTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Declared as a getter, so each use reads the notifications posted at that moment rather than
     * a list taken earlier.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun theLibraryPlayerShowsInTheNotificationWhoseControlsPauseResumeSkipAndStopIt() {
        Phone().use { phone ->
            val player = DemoPlayerRuntime.get(context)
            phone.tap("Noche de Neón")
            phone.until { player.isPlaying }
            val shown = notifications.single()
            assertEquals("Noche de Neón", shown.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Luna Vega", shown.extras.getString(Notification.EXTRA_TEXT))
            val session = shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, android.media.session.MediaSession.Token::class.java)
            assertTrue(session != null)
            phone.press("Pausar")
            assertFalse(player.isPlaying)
            // While paused, the second action offers Reproducir in place of Pausar.
            assertEquals("Reproducir", notifications.single().actions[1].title)
            phone.press("Reproducir")
            assertTrue(player.isPlaying)
            val recommended = player.nextRecommendation
            phone.press("Siguiente")
            phone.until { player.isPlaying }
            assertEquals(recommended, player.currentTrack)
            // Skipping also moves the notification's title to the recommended track.
            assertEquals(recommended?.title, notifications.single().extras.getString(Notification.EXTRA_TITLE))
            phone.press("Detener")
            // Detener clears the current track and removes the notification altogether.
            assertEquals(null, player.currentTrack)
            assertTrue(notifications.isEmpty())
        }
    }

    @Test
    fun theDjAndTheRadioShowInTheNotificationAndItsControlsPauseAndResumeThem() {
        Phone().use { phone ->
            val station = AutoMixRuntime.get(context)
            phone.tap("DJ Auto")
            phone.tap("Pulso Digital")
            phone.tap("Iniciar DJ")
            phone.until { station.isPlaying }
            assertEquals("Pulso Digital", notifications.single().extras.getString(Notification.EXTRA_TITLE))
            // For the DJ station the notification offers only pause and stop, with no skip action.
            assertEquals(listOf("Pausar", "Detener"), notifications.single().actions.map { it.title })
            phone.press("Pausar")
            assertFalse(station.isPlaying)
            phone.press("Reproducir")
            assertTrue(station.isPlaying)

            val radio = LiveRadioRuntime.get(context)
            phone.tap("Radio")
            phone.tap("Escuchar radio")
            phone.until { radio.isPlaying && radio.nowTitle.isNotEmpty() }
            // Starting the radio silences the DJ station, and the notification that follows stays
            // the only one.
            assertFalse(station.isPlaying)
            // The feed's next poll puts what is on air in the notification.
            phone.pass(9_000, step = 100)
            phone.until { notifications.single().extras.getString(Notification.EXTRA_TITLE) == radio.nowTitle }
            phone.press("Pausar")
            assertFalse(radio.isPlaying)
            phone.press("Reproducir")
            assertTrue(radio.isPlaying)
            phone.press("Detener")
            // Stopping the radio leaves it inactive and takes the notification away.
            assertFalse(radio.isActive)
            assertTrue(notifications.isEmpty())
        }
    }

    @Test
    fun stopIfIdleLeavesTheNotificationWhileASourcePlays() {
        Phone().use { phone ->
            val player = DemoPlayerRuntime.get(context)
            phone.tap("Noche de Neón")
            phone.until { player.isPlaying }
            // While the library player plays, stopIfIdle leaves the notification alone; after a
            // pause the same call removes it.
            AutoMixPlaybackService.stopIfIdle(context)
            assertEquals(1, notifications.size)
            phone.tap("Pausar")
            AutoMixPlaybackService.stopIfIdle(context)
            assertTrue(notifications.isEmpty())
        }
    }
}
