/*
 * Lists seven app screens in declaration order, each with a display label and a single-character
 * glyph.
 */
package com.cylavo.app

internal enum class AppScreen(
    val label: String,
    val glyph: String
) {
    Home("Inicio", "⌂"),
    Explore("Explorar", "⌕"),
    AutoMix("DJ Auto", "≋"),
    RadioOnline("Radio", "◉"),
    Club("Club", "✦"),
    Library("Biblioteca", "♥"),
    Account("Cuenta", "●")
}
