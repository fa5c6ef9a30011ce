package com.cylavo.app

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

val ElectricBlue = Color(0xFF2F8CFF)

/** Dark scheme: light text on near-black, electric blue for what is chosen or active. */
val DjColors = darkColorScheme(
    primary = ElectricBlue,
    onPrimary = Color.White,
    secondary = Color(0xFFFF4FA3),
    background = Color(0xFF0B0E14),
    onBackground = Color(0xFFECEFF4),
    surface = Color(0xFF151A23),
    onSurface = Color(0xFFECEFF4),
    surfaceVariant = Color(0xFF222A36),
    onSurfaceVariant = Color(0xFFB8C2D0),
)
