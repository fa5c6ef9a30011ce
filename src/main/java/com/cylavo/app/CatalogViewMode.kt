/*
 * Catalog layouts, each carrying a Spanish label and a display symbol.
 */
package com.cylavo.app

enum class CatalogViewMode(
    val label: String,
    val glyph: String,
) {
    Large("Grandes", "▦"),
    Medium("Medianos", "▦"),
    Small("Pequeños", "▪"),
    List("Lista", "☰"),
    Details("Detalles", "☷"),
}
