/*
 * Builds the account tab as one scrolling column with four sections: the linked account, the
 * download format, app updates and personalisation. Each section keeps its own Compose state. The
 * linking and update sections pass their MutableState holders to job objects launched in the
 * screen's coroutine scope, and those jobs can write progress and results back into the holders. A
 * successful link replaces the session and points both the library player and the AutoMix runtime
 * at the new email. The personalisation state is keyed to that email, and the update check runs
 * once each time the screen enters composition.
 */
package com.cylavo.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Heading for each section; the larger top padding separates it from the content of the section
 * above.
 */
@Composable
private fun Section(title: String) =
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))

/** Cuenta: link this phone, the download format, app updates and the personalisation. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AccountScreen(player: DemoPlayer) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from currentAccountSession and is later changed only by the link callback below; it
    // does not re-read currentAccountSession on recomposition.
    var session by remember { mutableStateOf(currentAccountSession) }
    // This and the other plain holders below stay MutableState objects instead of delegated vars
    // because they are handed to the job objects, which may write into them.
    val connectionMessage = remember { mutableStateOf("") }
    val connecting = remember { mutableStateOf(false) }
    val downloadFormat = remember { mutableStateOf(loadDownloadFormat(context)) }
    var available by remember { mutableStateOf<AppUpdateInfo?>(null) }
    val updateProgress = remember { mutableIntStateOf(0) }
    val updateMessage = remember { mutableStateOf("") }
    val downloadedUpdateUri = remember { mutableStateOf("") }
    val updating = remember { mutableStateOf(false) }
    // With no linked session this is the empty string, and the personalisation calls below receive
    // it unchanged.
    val email = session?.email.orEmpty()
    // Keyed on email, so after a new link the switch and summary are re-read for the new account;
    // otherwise they keep their values across recompositions.
    var personalised by remember(email) { mutableStateOf(PersonalDjMemory.isEnabled(context, email)) }
    var summary by remember(email) { mutableStateOf(PersonalDjMemory.summary(context, email)) }
    // Runs once per entry into composition; any exception from loadLatestAppUpdate becomes null.
    // Only a strictly higher versionCode is kept: installed 12 and server 12 gives null, so the
    // section shows "La app está al día".
    LaunchedEffect(Unit) {
        available = runCatching { loadLatestAppUpdate() }.getOrNull()?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Cuenta", style = MaterialTheme.typography.headlineSmall)
        Section("Cuenta vinculada")
        // The let block ends in a Text call that returns Unit, which is never null, so the elvis
        // fallback only runs when session is null.
        session?.let {
            Text(it.displayName, fontWeight = FontWeight.Bold)
            Text(it.email)
            Text("Plan ${it.membershipPlan}", color = ElectricBlue)
        } ?: Text("Este teléfono no está vinculado a una cuenta")
        // connecting is set before the launch so the button disables at once; this screen never
        // sets it back, so that is left to the job that receives it.
        Button(
            onClick = {
                connecting.value = true
                connectionMessage.value = "Solicitando código…"
                scope.launch {
                    // On a successful link the callback replaces the session, which re-keys the
                    // personalisation state, and switches both players to the linked email's
                    // profile.
                    AccountConnectJob(context, connectionMessage, { linked ->
                        session = linked
                        player.usePersonalProfile(linked.email)
                        AutoMixRuntime.get(context).usePersonalProfile(linked.email)
                    }, downloadFormat, connecting).connectAccount()
                }
            },
            enabled = !connecting.value
        ) { Text(if (session == null) "Vincular este teléfono" else "Vincular de nuevo") }
        // The status line is only drawn once some message has been set.
        if (connectionMessage.value.isNotEmpty()) Text(connectionMessage.value, style = MaterialTheme.typography.bodySmall)

        Section("Formato de descarga")
        // FlowRow wraps the chips onto further lines when they do not fit in one row.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip first sets the screen state and saves the format through
            // saveDownloadFormat, so the selection shows at once; only afterwards is
            // AccountFormatSaveJob launched in the background.
            downloadFormats.forEach { (format, label) ->
                FilterChip(selected = downloadFormat.value == format, label = { Text(label) }, onClick = {
                    downloadFormat.value = format
                    saveDownloadFormat(context, format)
                    scope.launch { AccountFormatSaveJob(format).saveFormat() }
                })
            }
        }

        Section("Actualizaciones")
        // Always shows the installed build, whether or not an update was found.
        Text("CylaVo ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", style = MaterialTheme.typography.bodySmall)
        available?.let { update ->
            Text("Nueva versión ${update.versionName}", fontWeight = FontWeight.Bold)
            Text(update.notes, style = MaterialTheme.typography.bodySmall)
            // The bar appears while downloading or once any progress has been reported; progress
            // is read as a percentage, so 45 becomes 0.45.
            if (updating.value || updateProgress.intValue > 0) LinearProgressIndicator(progress = { updateProgress.intValue / 100f }, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
            if (updateMessage.value.isNotEmpty()) Text(updateMessage.value, style = MaterialTheme.typography.bodySmall)
            // A non-empty URI means a finished download, so the install button replaces the
            // download button; the string is parsed only when the button is tapped.
            if (downloadedUpdateUri.value.isNotEmpty()) {
                Button(onClick = { installAppUpdate(context, Uri.parse(downloadedUpdateUri.value)) }) { Text("Instalar actualización") }
            } else {
                // updating is set before the launch so the button disables at once, and the job
                // receives the same holder.
                OutlinedButton(onClick = {
                    updating.value = true
                    scope.launch { AccountUpdateDownloadJob(context, update, updateProgress, updateMessage, downloadedUpdateUri, updating).downloadUpdate() }
                }, enabled = !updating.value) { Text("Descargar actualización") }
            }
        } ?: Text("La app está al día")

        Section("Personalización")
        Text(summary, style = MaterialTheme.typography.bodySmall)
        // Writes the negated value first and then flips the local state, so both use the value
        // from before the tap; the summary is then re-read so it matches the new setting.
        OptionSwitch("Recomendaciones personales", personalised) {
            PersonalDjMemory.setEnabled(context, email, !personalised)
            personalised = !personalised
            summary = PersonalDjMemory.summary(context, email)
        }
        // Clears the history for this email and re-reads the summary; the switch state is left as
        // it is.
        OutlinedButton(onClick = {
            PersonalDjMemory.clear(context, email)
            summary = PersonalDjMemory.summary(context, email)
        }) { Text("Borrar mi historial") }
    }
}
