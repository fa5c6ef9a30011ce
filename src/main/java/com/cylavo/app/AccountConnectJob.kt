/*
 * Runs one account-linking attempt: starts a device link, opens its URL in the browser, waits for
 * the session, then saves it and fetches the remote download format, reporting progress through
 * shared Compose state and toasts.
 */
package com.cylavo.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class AccountConnectJob(private val context: Context, private val connectionMessage: MutableState<String>, private val onSessionChanged: (AccountSession) -> Unit, private val downloadFormat: MutableState<String>, private val connecting: MutableState<Boolean>) {
    suspend fun connectAccount() {
                // Any exception from starting the link, opening the browser or waiting is captured
                // here, so it takes the onFailure branch.
                val result = runCatching {
                    val link = startDeviceLink()
                    connectionMessage.value = "Autoriza este teléfono en el navegador"
                    openExternalLink(context, link.connectUrl)
                    waitForDeviceSession(link.code)
                }
                result.onSuccess { session ->
                    saveAccountSession(context, session)
                    onSessionChanged(session)
                    // A failed format fetch becomes null, so the local format is kept and the
                    // account still counts as connected.
                    runCatching { loadRemoteDownloadFormat(session.token) }.getOrNull()?.let { remote ->
                        downloadFormat.value = remote
                        saveDownloadFormat(context, remote)
                    }
                    connectionMessage.value = "Cuenta sincronizada correctamente"
                    Toast.makeText(context, "Cuenta ESTUDIO NOVA sincronizada", Toast.LENGTH_LONG).show()
                }.onFailure {
                    connectionMessage.value = it.message ?: "No se pudo conectar la cuenta"
                    Toast.makeText(context, connectionMessage.value, Toast.LENGTH_LONG).show()
                }
                // Runs after either branch, so the connecting flag is cleared on success and on
                // failure alike.
                connecting.value = false
    }
}
