/*
 * Offers voice requests. A tap starts the system speech recogniser in Spanish, and the first
 * recognised phrase is matched by voiceSmartSelection against a copy of demoTracks. A match goes
 * to the caller, and a miss shows a toast.
 */
package com.cylavo.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * "Pedir por voz": asks Android's speech recogniser for a phrase and hands what it names to
 * [onSelection]; a phrase that names nothing in the catalog is said so.
 */
@Composable
internal fun VoiceRequestButton(onSelection: (VoiceSmartSelection) -> Unit) {
    val context = LocalContext.current
    // The result launcher is registered during composition, before any tap, and is only launched
    // later from onClick.
    val recognise = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val phrase = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // A cancelled recognition or a blank phrase ends quietly, without a toast.
        if (result.resultCode != Activity.RESULT_OK || phrase.isNullOrBlank()) return@rememberLauncherForActivityResult
        voiceSmartSelection(phrase, demoTracks.toList())?.let(onSelection)
            ?: Toast.makeText(context, "No encontré música para «$phrase»", Toast.LENGTH_LONG).show()
    }
    TextButton(onClick = {
        runCatching {
            // launch throws ActivityNotFoundException when no app handles the recognition intent.
            // Only that case shows a message; other launch failures pass silently.
            recognise.launch(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES")
                    .putExtra(RecognizerIntent.EXTRA_PROMPT, "¿Qué quieres escuchar?")
            )
        }.onFailure { error ->
            if (error is ActivityNotFoundException) Toast.makeText(context, "Este teléfono no tiene reconocimiento de voz", Toast.LENGTH_LONG).show()
        }
    }) { Text("Pedir por voz") }
}
