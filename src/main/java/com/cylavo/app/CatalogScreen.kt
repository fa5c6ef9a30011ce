/*
 * Shows the shared demoTracks list filtered by a search field; each row starts playback by that
 * track's index in the full list, not its place in the filtered one. A now-playing bar with
 * waveform, favourite, download, seek and transport controls appears only while the library player
 * has a current track. matchesSearch and coverColors are plain helpers, and TrackRow is also used
 * by the club screen's track picker.
 */
package com.cylavo.app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The catalog filtered by the search text: title, artist or genre, accents and case aside. */
internal fun matchesSearch(track: Track, query: String): Boolean {
    // Query and fields go through the same normalizedVoiceText, and a match is a substring of
    // title, artist or genre; a query that normalises to empty matches every track.
    val wanted = normalizedVoiceText(query)
    return wanted.isEmpty() || listOf(track.title, track.artist, track.genre).any { normalizedVoiceText(it).contains(wanted) }
}

/** The track's colours for a gradient, which needs two at least. */
internal fun coverColors(track: Track): List<Color> =
    track.colors.ifEmpty { listOf(ElectricBlue) }.let { if (it.size == 1) it + it else it }

/** Inicio and Explorar: search, the catalog, and the library player's now-playing bar. */
@Composable
internal fun CatalogScreen(player: DemoPlayer, title: String, favorites: SnapshotStateList<String>, header: @Composable () -> Unit = {}) {
    // Remembered only while this screen is composed, so the query is cleared whenever another tab
    // is selected.
    var query by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp, 16.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            header()
        }
        OutlinedTextField(
            value = query, onValueChange = { query = it }, singleLine = true,
            placeholder = ComposableSingletons.songSearchPlaceholder, leadingIcon = ComposableSingletons.searchIcon,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
        )
        // withIndex comes before the filter so each row keeps its position in demoTracks; if the
        // filter keeps tracks 2 and 5, tapping the first row calls play(2), and currentIndex is
        // compared against the same number.
        val shown = demoTracks.withIndex().filter { matchesSearch(it.value, query) }
        LazyColumn(Modifier.weight(1f).padding(top = 8.dp)) {
            // Rows are keyed by selectionKey, so their identity holds while the filter adds or
            // removes rows around them.
            items(shown, key = { selectionKey(it.value) }) { (index, track) ->
                TrackRow(track, current = player.currentIndex == index) { player.play(index) }
            }
        }
        // The bar appears and disappears with the player's current track.
        if (player.currentTrack != null) NowPlayingBar(player, favorites)
    }
}

@Composable
internal fun TrackRow(track: Track, current: Boolean, mark: String = "", onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty Spacer filled with the track's gradient serves as the cover thumbnail.
        Spacer(
            Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))
                .background(Brush.linearGradient(coverColors(track)))
        )
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(track.title, fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                color = if (current) ElectricBlue else MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Falls back to the category when the genre is blank, for example "Artist · Category".
            Text("${track.artist} · ${track.genre.ifBlank { track.category }}", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The club screen's picker passes "✓" here; the catalog passes nothing.
        if (mark.isNotEmpty()) Text(mark, color = ElectricBlue, modifier = Modifier.padding(end = 8.dp))
        Text(track.duration, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun NowPlayingBar(player: DemoPlayer, favorites: SnapshotStateList<String>) {
    // Returns early when there is no track, even though the caller already checks.
    val track = player.currentTrack ?: return
    val context = LocalContext.current
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            WaveBars(player.waveSpectrum, player.waveEnergy)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(track.title, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(track.artist, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
                // Favourites are marked under the player's personal profile.
                FavoriteHeart(track, favorites, player.personalProfile)
                // Offered only for tracks with downloadEnabled. Any exception from downloadTrack
                // becomes a long toast with its message, or a fallback text when it has none;
                // success shows a short toast.
                if (track.downloadEnabled) TextButton(onClick = {
                    runCatching { downloadTrack(context, track) }
                        .onSuccess { Toast.makeText(context, "Descargando ${track.title}", Toast.LENGTH_SHORT).show() }
                        .onFailure { Toast.makeText(context, it.message ?: "No se pudo descargar", Toast.LENGTH_LONG).show() }
                }) { Text("⬇") }
            }
            // Slider uses its default 0..1 range, so progress and seek both work in fractions of
            // the track.
            Slider(value = player.progress, onValueChange = { player.seek(it) })
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(player.positionLabel, style = MaterialTheme.typography.bodySmall)
                Text(player.durationLabel, style = MaterialTheme.typography.bodySmall)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { player.previous() }) { Text("Anterior") }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { player.toggle() }) { Text(if (player.isPlaying) "Pausar" else "Reproducir") }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { player.next() }) { Text("Siguiente") }
            }
            // Always drawn, so it takes a line even when the message is empty.
            Text(player.radioMessage, style = MaterialTheme.typography.bodySmall, color = ElectricBlue)
            // Shown only when the player has a next recommendation.
            player.nextRecommendation?.let { Text("Siguiente: ${it.title}", style = MaterialTheme.typography.bodySmall) }
        }
    }
}
