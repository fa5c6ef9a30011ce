/*
 * Draws the two-deck DJ Pro screen over a ProDjMixer: every button calls a mixer method, and the
 * deck panels show the track, play state and grid flag read from it. The catalog list at the
 * bottom sets a remembered picked track, which either deck's load button then passes to the mixer.
 * Starting a deck from pause, and the Mezclar button, first call stopOtherSources("club").
 */
package com.cylavo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun Deck(mixer: ProDjMixer, deck: String, track: Track?, playing: Boolean, grid: Boolean, picked: Track?, modifier: Modifier) {
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, modifier = modifier.padding(4.dp)) {
        Column(Modifier.padding(8.dp)) {
            Text("Deck $deck", color = ElectricBlue, fontWeight = FontWeight.Bold)
            Text(track?.title ?: "Vacío", maxLines = 1)
            // A BPM of zero or less shows "BPM —"; for example 128 with no grid reads "128 BPM ·
            // sin grid".
            Text("${track?.bpm?.takeIf { it > 0 }?.let { "$it BPM" } ?: "BPM —"} · ${if (grid) "grid marcado" else "sin grid"}", style = MaterialTheme.typography.bodySmall)
            Text(if (playing) "Sonando" else "En pausa", style = MaterialTheme.typography.bodySmall)
            // Disabled until a track is picked in the list below.
            TextButton(onClick = { picked?.let { mixer.load(deck, it) } }, enabled = picked != null) { Text("Cargar en $deck") }
            // stopOtherSources is called only when going from pause to play; pausing a deck leaves
            // other sources alone.
            Button(onClick = {
                if (!playing) stopOtherSources("club")
                mixer.toggle(deck)
            }) { Text(if (playing) "Pausa $deck" else "Play $deck") }
            TextButton(onClick = { mixer.setCue(deck) }) { Text("CUE $deck") }
            TextButton(onClick = { mixer.jumpCue(deck) }) { Text("Ir a CUE $deck") }
            // Marks the deck's first beat, shown afterwards as "grid marcado".
            TextButton(onClick = { mixer.markDownbeat(deck) }) { Text("Golpe 1 $deck") }
        }
    }
}

/** Club: DJ Pro, two decks loaded from the catalog, beat sync, nudges and the crossfader. */
@Composable
internal fun ClubScreen(mixer: ProDjMixer) {
    // The pick is forgotten when the screen leaves composition.
    var picked by remember { mutableStateOf<Track?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text("Club · DJ Pro", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(16.dp, 12.dp))
        Row(Modifier.padding(horizontal = 8.dp)) {
            // Equal weights split the row width evenly between the two decks.
            Deck(mixer, "A", mixer.trackA, mixer.playingA, mixer.gridA, picked, Modifier.weight(1f))
            Deck(mixer, "B", mixer.trackB, mixer.playingB, mixer.gridB, picked, Modifier.weight(1f))
        }
        Text(mixer.status, color = ElectricBlue, modifier = Modifier.padding(16.dp, 8.dp))
        if (mixer.syncLocked) Text("SYNC LOCK", fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("A")
            // -1 is full A and 1 is full B, matching the A and B labels on either side.
            Slider(value = mixer.crossfader, onValueChange = { mixer.adjustCrossfader(it) }, valueRange = -1f..1f, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
            Text("B")
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedButton(onClick = { mixer.beatSync() }) { Text("BEAT SYNC") }
            // Nudges of -20 and +20 are passed to the follower deck unchanged.
            TextButton(onClick = { mixer.nudgeFollower(-20) }) { Text("− fase") }
            TextButton(onClick = { mixer.nudgeFollower(20) }) { Text("+ fase") }
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Mixing always calls stopOtherSources first, whatever the decks are doing.
            Button(onClick = {
                stopOtherSources("club")
                mixer.mixNow()
            }) { Text("Mezclar") }
            // Pauses both decks without stopping any other source.
            OutlinedButton(onClick = { mixer.pauseAll() }) { Text("Pausar todo") }
        }
        Text("Elige un tema para cargar", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 4.dp))
        // Every catalog track is listed with no search, inside the scrolling column; the picked
        // one is highlighted and marked.
        demoTracks.forEach { track ->
            TrackRow(track, current = track == picked, mark = if (track == picked) "✓" else "") { picked = track }
        }
    }
}
