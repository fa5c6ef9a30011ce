/*
 * Downloads an app update, checks it against the expected SHA-256 digest and, if it passes, keeps
 * its URI for a later install step, with progress, messages and the busy flag sent to Compose
 * state.
 */
package com.cylavo.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class AccountUpdateDownloadJob(private val context: Context, private val available: AppUpdateInfo, private val updateProgress: MutableIntState, private val updateMessage: MutableState<String>, private val downloadedUpdateUri: MutableState<String>, private val updating: MutableState<Boolean>) {
    suspend fun downloadUpdate() {
                val result = runCatching {
                    // Each progress callback updates both the bar and the text; for example, 42
                    // gives "Descargando actualización · 42%".
                    val uri = downloadAppUpdateDirect(context, available) { progress ->
                        updateProgress.intValue = progress
                        updateMessage.value = "Descargando actualización · $progress%"
                    }
                    // A failed check throws inside runCatching, so an unverified file never
                    // reaches downloadedUpdateUri.
                    if (!verifyAppUpdate(context, uri, available.sha256)) {
                        error("La actualización descargada no superó la verificación de seguridad.")
                    }
                    uri
                }
                result.onSuccess { uri ->
                    downloadedUpdateUri.value = uri.toString()
                    updateProgress.intValue = 100
                    updateMessage.value = "Descarga verificada. Pulsa Instalar actualización."
                    Toast.makeText(context, "Actualización lista para instalar", Toast.LENGTH_LONG).show()
                }.onFailure {
                    updateMessage.value = it.message ?: "No se pudo descargar la actualización"
                    Toast.makeText(context, updateMessage.value, Toast.LENGTH_LONG).show()
                }
                // Runs after either branch, so the busy state ends on success and on failure.
                updating.value = false
    }
}
