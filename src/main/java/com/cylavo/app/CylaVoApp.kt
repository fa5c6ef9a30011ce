/*
 * Provides two top-level composables: one wraps the content in the app theme, and the other holds
 * the tab state and the objects shared across tabs. When first composed, the second loads the
 * stored account, fills demoTracks from the server catalog plus the local tracks, and starts a
 * refresh loop for the library player every 250 ms. A single ProDjMixer lives as long as that
 * composable and is published in proDjMixer while it does. The bottom bar only switches which
 * screen the when block composes, so each screen's own remembered state is lost when you leave it.
 */
package com.cylavo.app

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The whole app: the theme around the content (ComposableSingletons). */
@Composable
internal fun CylaVoApp() = ComposableSingletons.appTheme()

/** The seven screens of AppScreen behind a bottom bar; the library player is shared by all. */
@Composable
internal fun CylaVoApp(player: DemoPlayer) {
    // State kept here, above the when block, survives tab switches: folders, library selection,
    // source mode, import message and favourites are passed down to the screens.
    val context = LocalContext.current
    var screen by remember { mutableStateOf(AppScreen.Home) }
    var folders by remember { mutableStateOf(emptyList<String>()) }
    val selectedFolder = remember { mutableStateOf("") }
    val sourceMode = remember { mutableStateOf("CATALOG") }
    val importMessage = remember { mutableStateOf("") }
    val favorites = remember { mutableStateListOf<String>() }
    // One DJ Pro mixer for as long as the app is open.
    val mixer = remember { ProDjMixer(context.applicationContext) }
    // Publishes the mixer globally; on dispose it is released and the global is cleared, so the
    // global never points at a released mixer.
    DisposableEffect(mixer) {
        proDjMixer = mixer
        onDispose {
            mixer.release()
            proDjMixer = null
        }
    }
    // At start: the linked account, then the server's catalog followed by the imported tracks.
    LaunchedEffect(Unit) {
        // With no stored session the profiles stay as they are.
        loadAccountSession(context)?.let { session ->
            player.usePersonalProfile(session.email)
            AutoMixRuntime.get(context).usePersonalProfile(session.email)
        }
        val local = loadLocalTracks(context)
        // A failed fetch shows a toast and yields an empty catalog, so only the local tracks
        // appear.
        val sync = runCatching { fetchCatalog() }
            .onFailure { Toast.makeText(context, "Sin conexión con el catálogo", Toast.LENGTH_LONG).show() }
            .getOrDefault(CatalogSync(emptyList(), emptyList()))
        // Clearing first means a second run of this effect replaces the list instead of appending
        // to it.
        demoTracks.clear()
        // Server tracks come first, then local tracks whose streamUrl the catalog lacks; server
        // [a, b] with local [b, c] gives [a, b, c], with b taken from the server.
        demoTracks.addAll(sync.tracks + local.filter { track -> sync.tracks.none { it.streamUrl == track.streamUrl } })
        folders = sync.folders
    }
    // While a track plays, its position, labels and the automatic crossfade follow from refresh().
    LaunchedEffect(player) {
        // Runs until the effect is cancelled, that is when the player changes or this composable
        // leaves composition.
        while (true) {
            player.refresh()
            delay(250)
        }
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The bar shows AppScreen entries in declaration order.
                AppScreen.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = screen == entry,
                        onClick = { screen = entry },
                        icon = { Text(entry.glyph) },
                        label = { Text(entry.label, fontSize = 10.sp, maxLines = 1) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (screen) {
                AppScreen.Home -> CatalogScreen(player, screen.label, favorites) {
                    // playVoiceCollection reports false when there is nothing to play, and the
                    // label is then named in the toast.
                    VoiceRequestButton { selection ->
                        if (!player.playVoiceCollection(selection.tracks, selection.label))
                            Toast.makeText(context, "No hay temas que reproducir para «${selection.label}»", Toast.LENGTH_LONG).show()
                    }
                }
                AppScreen.Explore -> CatalogScreen(player, screen.label, favorites)
                // The runtime is looked up once each time the tab is entered.
                AppScreen.AutoMix -> DjScreen(remember { AutoMixRuntime.get(context) }, favorites)
                // The radio's onPlaybackStarting hook is set each time the tab is entered, so the
                // radio stops the other sources before it starts.
                AppScreen.RadioOnline -> RadioScreen(remember {
                    LiveRadioRuntime.get(context).also { it.onPlaybackStarting = { stopOtherSources("radio") } }
                })
                AppScreen.Club -> ClubScreen(mixer)
                AppScreen.Library -> LibraryScreen(player, folders, selectedFolder, sourceMode, importMessage)
                AppScreen.Account -> AccountScreen(player)
            }
        }
    }
}
