package com.cylavo.app

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun Heading(text: String) =
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 4.dp))

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Choices(options: List<Pair<String, String>>, selected: String, onChoose: (String) -> Unit) {
    FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) -> FilterChip(selected = value == selected, onClick = { onChoose(value) }, label = { Text(label) }) }
    }
}

/** DJ Auto: pick tracks, start the Smart DJ, follow and steer the mix, and set every mix option. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DjScreen(station: SmartDjStation, favorites: SnapshotStateList<String>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var genreBlocks by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp, 16.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("DJ Auto", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            VoiceRequestButton { selection ->
                station.playVoiceSource(selection.tracks, demoTracks.toList(), selection.label, selection.genreBlocks)
            }
        }
        Surface(color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text(station.currentTitle, fontWeight = FontWeight.Bold)
                Text("Siguiente: ${station.nextTitle}", style = MaterialTheme.typography.bodySmall)
                Text(station.status, style = MaterialTheme.typography.bodySmall, color = ElectricBlue)
                Text(
                    "${if (station.visualBpm > 0) "${station.visualBpm} BPM" else "BPM —"} · " +
                        "${formatMixTime(station.currentPositionMillis)} / ${formatMixTime(station.currentDurationMillis)}",
                    style = MaterialTheme.typography.bodySmall
                )
                WaveBars(station.waveSpectrum, station.waveEnergy)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { station.start(demoTracks.toList(), demoTracks.toList(), genreBlocks) }, enabled = !station.isPreparing) { Text("Iniciar DJ") }
                    OutlinedButton(onClick = { StopStationAction(station)() }) { Text("Detener") }
                    OutlinedButton(onClick = { MixNowAction(station)() }) { Text("Mezclar ahora") }
                }
                station.currentTrack?.takeIf { station.isPlaying }?.let { current ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        FavoriteHeart(current, favorites, currentAccountSession?.email.orEmpty())
                        TextButton(onClick = {
                            scope.launch {
                                runCatching { AddTrackToFavoritePlaylistAction(current, context)() }
                                    .onFailure { Toast.makeText(context, it.message ?: "No se pudo añadir a la playlist", Toast.LENGTH_LONG).show() }
                            }
                        }) { Text("+ Playlist") }
                    }
                }
            }
        }
        OutlinedTextField(
            value = query, onValueChange = { query = it }, singleLine = true, placeholder = ComposableSingletons.catalogSearchPlaceholder,
            modifier = Modifier.fillMaxWidth().padding(16.dp, 8.dp)
        )
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { station.selectAll(demoTracks.toList()) }) { Text("Seleccionar todo") }
            TextButton(onClick = { ClearSelectionAction(station)() }) { Text("Limpiar selección") }
        }
        OptionSwitch("Bloques por género", genreBlocks) { genreBlocks = !genreBlocks }
        val shown = demoTracks.filter { matchesSearch(it, query) || normalizedVoiceText(it.source).contains(normalizedVoiceText(query)) }
        LazyColumn(Modifier.fillMaxWidth().height(300.dp)) {
            items(shown, key = ::selectionKey) { track ->
                val key = selectionKey(track)
                val mark = when {
                    key in station.selectedIds -> "✓"
                    key in station.playedIds -> "Sonó"
                    else -> ""
                }
                TrackRow(track, current = station.isPlaying && station.currentTrack == track, mark = mark) { ToggleTrackSelectionAction(station, track)() }
            }
        }

        Heading("Transición · ${station.transitionModeLabel()}")
        Choices(listOf("8B" to "2 compases", "16B" to "4 compases", "32B" to "8 compases", "4S" to "4 s", "8S" to "8 s", "AUTO" to "Automática"), station.transitionMode, station::chooseTransitionMode)
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { station.changeBeatBars(-1) }) { Text("− compases") }
            Text(station.transitionTimingLabel())
            TextButton(onClick = { station.changeBeatBars(1) }) { Text("+ compases") }
        }
        Heading("Cambio de canción · ${station.playDurationLabel()}")
        Choices(listOf("1M" to "1:00", "1_5M" to "1:30", "AUTO_SHORT" to "1:30–2:00", "2M" to "2:00", "2_5M" to "2:30", "3M" to "3:00"), station.playDurationMode, station::choosePlayDuration)
        OptionSwitch("Canción completa", station.completeTrackMixEnabled) { ToggleCompleteTrackMixAction(station)() }
        Heading("Efecto · ${station.transitionEffectLabel()}")
        Choices(listOf("FADE", "EQ", "DISSOLVE", "FILTER", "SHORT_BRAKE", "VOCAL_FADE").map { it to station.transitionEffectLabel(it) }, station.transitionEffectMode, station::chooseTransitionEffect)
        OptionSwitch("Crossfader FX", station.crossfaderFxEnabled, ToggleCrossfaderFxAction(station))
        Heading("Entrada · ${if (station.entryPointMode == "SMART") "inteligente" else "desde el inicio"}")
        Choices(listOf("START" to "Inicio", "SMART" to "Inteligente"), station.entryPointMode, station::chooseEntryPoint)
        OptionSwitch("Recortar silencio inicial", station.trimSilenceEnabled, station::toggleTrimSilence)
        OptionSwitch("Voz al final de la transición", station.vocalAtTransitionEndEnabled, station::toggleVocalAtTransitionEnd)
        OptionSwitch("Selector de entrada con energía", station.energyEntrySelectorEnabled, ToggleEnergyEntrySelectorAction(station))
        OptionSwitch("Momento energético flexible", station.flexibleEnergyMomentEnabled, station::toggleFlexibleEnergyMoment)
        OptionSwitch("Orden armónico aleatorio", station.harmonicRandomEnabled, ToggleHarmonicRandomAction(station))
        OptionSwitch("Mezcla por beat", station.beatMixEnabled, station::toggleBeatMix)
        OptionSwitch("Autoganancia", station.autoGainEnabled, station::toggleAutoGain)

        Heading("Presentadora")
        OptionSwitch("Interacción de la presentadora", station.assistantInteractionEnabled, ToggleAssistantInteractionAction(station))
        Choices(listOf("WARM" to "Cálida", "ENERGETIC" to "Energética", "ELEGANT" to "Elegante"), station.assistantVoiceStyle, station::chooseAssistantVoiceStyle)
        Text("${station.assistantVoiceStyleLabel()} · ${station.assistantVoiceDisplayName}", modifier = Modifier.padding(horizontal = 16.dp))
        Row(Modifier.padding(horizontal = 16.dp)) {
            TextButton(onClick = { CycleAssistantVoiceAction(station)() }) { Text("Cambiar voz") }
            TextButton(onClick = { PreviewAssistantVoiceAction(station)() }) { Text("Probar voz") }
        }

        Heading("Ajustes")
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            TextButton(onClick = { SaveCurrentAsDefaultAction(station)() }) { Text("Guardar como predeterminado") }
            TextButton(onClick = { RestoreRecommendedDefaultsAction(station)() }) { Text("Restaurar recomendados") }
            TextButton(onClick = { ResetPlayedHistoryAction(station)() }) { Text("Reiniciar historial") }
        }
    }
}
