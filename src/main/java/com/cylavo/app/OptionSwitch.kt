/*
 * Draws one labelled toggle row for option lists. The caller owns the checked state and flips it
 * in onToggle; the row itself only reports taps.
 */
package com.cylavo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A labelled on/off option; the whole row toggles it. */
@Composable
internal fun OptionSwitch(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 16.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // The switch ignores the new value it is handed and calls the same onToggle as the row, so
        // both ways of tapping run one callback.
        Switch(checked = checked, onCheckedChange = { onToggle() })
    }
}
