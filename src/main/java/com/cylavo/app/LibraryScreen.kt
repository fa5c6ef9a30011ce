package com.cylavo.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** A tile for the grid view modes, [height] tall. */
@Composable
private fun TrackTile(track: Track, height: Int, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.padding(4.dp).height(height.dp).clip(RoundedCornerShape(10.dp))
            .background(Brush.verticalGradient(coverColors(track)))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.BottomStart
    ) {
        Text(track.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 2, modifier = Modifier.padding(8.dp))
    }
}

/** Biblioteca: import folders, choose catalog or folder, the view mode, and save the shown tracks as a playlist. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LibraryScreen(
    player: DemoPlayer,
    serverFolders: List<String>,
    selectedFolder: MutableState<String>,
    sourceMode: MutableState<String>,
    importMessage: MutableState<String>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var viewMode by remember { mutableStateOf(CatalogViewMode.List) }
    var playlistName by remember { mutableStateOf("") }
    var playlistMessage by remember { mutableStateOf("") }
    var savedPlaylist by remember { mutableStateOf<PlaylistRef?>(null) }
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) scope.launch {
            runCatching { ImportFolderAction(context, uri, selectedFolder, sourceMode, importMessage)() }
                .onFailure { importMessage.value = it.message ?: "No se pudo leer la carpeta" }
        }
    }
    val folders = (serverFolders + demoTracks.filter { it.streamUrl.startsWith("content://") }.map { it.source }).distinct()
    val shown = demoTracks.withIndex().filter { (_, track) ->
        (sourceMode.value != "FOLDER" || track.source == selectedFolder.value) &&
            (matchesSearch(track, query) || normalizedVoiceText(track.source).contains(normalizedVoiceText(query)))
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text("Biblioteca", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp))
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { pickFolder.launch(null) }) { Text("Importar carpeta") }
            Text(importMessage.value, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 12.dp))
        }
        FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = sourceMode.value != "FOLDER", onClick = { sourceMode.value = "CATALOG" }, label = { Text("Catálogo") })
            folders.forEach { folder ->
                FilterChip(
                    selected = sourceMode.value == "FOLDER" && selectedFolder.value == folder,
                    onClick = { selectedFolder.value = folder; sourceMode.value = "FOLDER" },
                    label = { Text("▸ $folder") }
                )
            }
        }
        OutlinedTextField(
            value = query, onValueChange = { query = it }, singleLine = true, placeholder = ComposableSingletons.catalogSearchPlaceholder,
            modifier = Modifier.fillMaxWidth().padding(16.dp, 8.dp)
        )
        FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CatalogViewMode.entries.forEach { mode ->
                FilterChip(selected = viewMode == mode, onClick = { viewMode = mode }, label = { Text("${mode.glyph} ${mode.label}") })
            }
        }
        val columns = when (viewMode) {
            CatalogViewMode.Large -> 2
            CatalogViewMode.Medium -> 3
            CatalogViewMode.Small -> 4
            else -> 1
        }
        if (columns > 1) {
            shown.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                    row.forEach { (index, track) -> TrackTile(track, 320 / columns + 20, Modifier.weight(1f)) { player.play(index) } }
                    repeat(columns - row.size) { Box(Modifier.weight(1f)) }
                }
            }
        } else {
            shown.forEach { (index, track) ->
                TrackRow(track, current = player.currentIndex == index) { player.play(index) }
                if (viewMode == CatalogViewMode.Details) Text(
                    "${track.bpm.takeIf { it > 0 }?.let { "$it BPM" } ?: "BPM —"} · ${track.musicalKey.ifBlank { "—" }} · ${track.source}",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 68.dp, bottom = 4.dp)
                )
            }
        }
        Text("Playlist", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 4.dp))
        OutlinedTextField(
            value = playlistName, onValueChange = { playlistName = it }, singleLine = true, placeholder = ComposableSingletons.playlistNamePlaceholder,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
        )
        Button(
            onClick = {
                val tracks = shown.map { it.value }
                scope.launch {
                    runCatching { savePlaylist(playlistName.trim().ifBlank { "Mi playlist" }, tracks).also { setLatestPlaylist(it) } }
                        .onSuccess { savedPlaylist = it; playlistMessage = "Playlist guardada · ${tracks.size} temas" }
                        .onFailure { playlistMessage = it.message ?: "No se pudo guardar la playlist" }
                }
            },
            enabled = shown.isNotEmpty(),
            modifier = Modifier.padding(16.dp, 8.dp)
        ) { Text("Guardar playlist") }
        if (playlistMessage.isNotEmpty()) Text(playlistMessage, color = ElectricBlue, modifier = Modifier.padding(horizontal = 16.dp))
        savedPlaylist?.let {
            Text(it.name, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
            Text(it.url, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(16.dp, 0.dp, 16.dp, 24.dp))
        }
    }
}
