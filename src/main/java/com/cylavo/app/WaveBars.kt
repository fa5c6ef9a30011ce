/*
 * Draws the spectrum as evenly spaced vertical bars that rise from the bottom of a 36 dp strip.
 */
package com.cylavo.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

/** The beat meter's spectrum as bars, scaled by its overall energy. */
@Composable
internal fun WaveBars(spectrum: List<Float>, energy: Float, modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxWidth().height(36.dp)) {
        if (spectrum.isEmpty()) return@Canvas
        val slot = size.width / spectrum.size
        // Each bar's height is level × (0.5 + energy), clamped to 4–100 % of the strip; level 0.6
        // with energy 0.5 gives 60 %. Each bar fills the middle 70 % of its slot.
        spectrum.forEachIndexed { i, level ->
            val height = size.height * (level * (0.5f + energy)).coerceIn(0.04f, 1f)
            drawRect(ElectricBlue, Offset(i * slot + slot * 0.15f, size.height - height), Size(slot * 0.7f, height))
        }
    }
}
