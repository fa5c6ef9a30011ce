/*
 * Drives the library screen through the Phone helper in three cases: importing a picked folder and
 * finding it again in a new Phone, switching view modes, and saving a playlist to a linked
 * account, then adding a DJ Auto track to it. Assertions read the visible texts as well as the
 * account JSON kept on the server.
 */
package com.cylavo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.cylavo.server.Catalog
import com.cylavo.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BibliotecaTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Builds WAV bytes from the PCM of catalog song i, for the files placed in a picked folder.
     */
    private fun wav(i: Int) = Catalog.wav(Catalog.pcm(Catalog.songs[i]), 8_000, 16)

    @Test
    fun aPickedFolderIsImportedPlaysAndIsStillThereAfterARestart() {
        Phone().use { phone ->
            val tree = phone.storeFolder("Mis Demos", mapOf("Intro.wav" to wav(0), "notas.txt" to "hola".toByteArray(), "En vivo/Cierre.wav" to wav(1)))
            phone.tap("Biblioteca")
            phone.tap("Importar carpeta")
            phone.answer(Activity.RESULT_OK, Intent().setData(tree))
            phone.until { phone.shows("2 temas cargados desde Mis Demos") }
            assertTrue(phone.shows("Cierre") && phone.shows("Intro"))
            // A catalog title must be absent, so the list shows only the imported folder.
            assertFalse(phone.shows("Noche de Neón"))
            phone.tap("Intro")
            phone.until { DemoPlayerRuntime.get(context).isPlaying }
            assertEquals("Intro", DemoPlayerRuntime.get(context).currentTrack?.title)
        }
        // A second Phone stands for a restart: the imported tracks must still be in demoTracks
        // under source Mis Demos, ordered Cierre then Intro.
        Phone().use { phone ->
            assertEquals(listOf("Cierre", "Intro"), demoTracks.filter { it.source == "Mis Demos" }.map { it.title })
            phone.tap("Biblioteca")
            phone.tap("▸ Mis Demos")
            assertTrue(phone.shows("Cierre"))
            assertFalse(phone.shows("Pulso Digital"))
            phone.tap("Catálogo")
            assertTrue(phone.shows("Pulso Digital"))
        }
    }

    @Test
    fun eachViewModeDrawsTheList() {
        Phone().use { phone ->
            phone.tap("Biblioteca")
            phone.tap("▸ Fiesta")
            assertTrue(phone.shows("Luna Vega · Reggaeton"))
            phone.tap("☷ Detalles")
            // Details mode adds a tempo line for each track, which list mode hides again below.
            assertTrue(phone.shows("96 BPM · 8A · Fiesta"))
            phone.tap("▦ Grandes")
            assertTrue(phone.shows("Noche de Neón") && phone.shows("Calor de Verano"))
            assertFalse(phone.shows("Luna Vega · Reggaeton"))
            phone.tap("☰ Lista")
            assertTrue(phone.shows("Luna Vega · Reggaeton"))
            assertFalse(phone.shows("96 BPM · 8A · Fiesta"))
        }
    }

    @Test
    fun aNamedPlaylistIsSavedAndThenGrowsFromDjAuto() {
        Phone().use { phone ->
            phone.tap("Biblioteca")
            phone.tap("Guardar playlist")
            // Without a linked account, saving stops at a prompt to link one.
            phone.until { phone.shows("Vincula tu cuenta para guardar playlists") }
        }
        // Later assertions read the saved playlist and latestPlaylist from this account object.
        val account = linkAccount("lista@example.com")
        Phone().use { phone ->
            phone.tap("Biblioteca")
            phone.tap("▸ Fiesta")
            phone.type("Nombre de la playlist", "Noche")
            phone.tap("Guardar playlist")
            phone.until { phone.shows("Playlist guardada · 2 temas") }
            val id = account.getString("latestPlaylist")
            assertTrue(phone.shows("Noche") && phone.shows("${StandInServer.baseUrl}/playlists/$id"))
            val playlist = account.getJSONObject("playlists").getJSONObject(id)
            // Saving from the Fiesta shelf stores its two track ids in order.
            assertEquals("[\"t1\",\"t2\"]", playlist.getJSONArray("trackIds").toString())
            phone.tap("DJ Auto")
            phone.tap("Pulso Digital")
            phone.tap("Iniciar DJ")
            phone.until { AutoMixRuntime.get(context).isPlaying }
            phone.tap("+ Playlist")
            // Tapping + Playlist while DJ Auto plays appends the playing track, t3, as the third
            // entry; until waits for the request to land.
            phone.until { playlist.getJSONArray("trackIds").length() == 3 }
            assertEquals("t3", playlist.getJSONArray("trackIds").getString(2))
        }
    }
}
