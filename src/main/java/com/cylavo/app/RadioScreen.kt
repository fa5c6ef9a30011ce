/*
 * Shows the live radio as a column: the heading, the station name, and the current title and
 * artist read from the LiveRadioPlayer. Below them come a WaveBars spectrum, a status line and
 * play/stop buttons. Every value is read from the player's properties on each recomposition, and
 * the buttons only call toggle and stop on it.
 */
package com.cylavo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Radio: the live station, with what it plays now from its status feed. */
@Composable
internal fun RadioScreen(radio: LiveRadioPlayer) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Radio", style = MaterialTheme.typography.headlineSmall)
        Text("NOVA RADIO · en vivo", color = ElectricBlue)
        // A blank title or artist falls back to generic station text, so these lines are never
        // empty while the player has nothing to report.
        Text(radio.nowTitle.ifBlank { "Transmisión en vivo" }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(radio.nowArtist.ifBlank { "NOVA RADIO" })
        WaveBars(radio.visualSpectrum, radio.visualEnergy)
        Text(radio.status, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { radio.toggle() }) { Text(if (radio.isPlaying) "Pausar radio" else "Escuchar radio") }
            // Stop stays disabled unless the player reports itself active.
            OutlinedButton(onClick = { radio.stop() }, enabled = radio.isActive) { Text("Detener radio") }
        }
    }
}
