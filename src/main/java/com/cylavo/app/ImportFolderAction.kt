/*
 * Reads audio tracks from the chosen folder URI on the IO dispatcher and appends those with new
 * stream URLs to demoTracks. It then calls persistLocalTracks and sets three Compose states: the
 * folder name, source mode "FOLDER", and a status message.
 */
package com.cylavo.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImportFolderAction(private val context: Context,private val uri: Uri,private val selectedFolder:  MutableState<String>,private val sourceMode: MutableState<String>,private val importMessage: MutableState<String>) {
    suspend operator fun invoke() {
        val (folderName, imported) = withContext(Dispatchers.IO) {
           importAudioFolder(context, uri)
        }
        // Skip tracks whose stream URL is already in the library
        imported.forEach { track ->
            if (demoTracks.none { it.streamUrl == track.streamUrl }) demoTracks.add(track)
        }
        persistLocalTracks(context)
        selectedFolder.value = folderName
        sourceMode.value = "FOLDER"
        // Counts every imported track, including skipped duplicates; for example, 5 found with 2
        // already present still reports 5.
        importMessage.value = if (imported.isEmpty()) "No se encontraron archivos de audio" else "${imported.size} temas cargados desde $folderName"
    }
}
