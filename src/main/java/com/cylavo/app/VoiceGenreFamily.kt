package com.cylavo.app

private val genreFamilies = listOf(
    "Reguetón" to listOf("reggaeton", "regueton", "perreo", "dembow", "trap latino"),
    "Electrónica" to listOf("electro", "house", "techno", "edm", "trance", "dance", "remix"),
    "Salsa" to listOf("salsa", "timba"),
    "Cumbia" to listOf("cumbia"),
    "Bachata" to listOf("bachata"),
    "Merengue" to listOf("merengue"),
    "Rock" to listOf("rock", "metal", "punk"),
    "Hip hop" to listOf("hip hop", "rap", "trap"),
    "Baladas" to listOf("balada", "bolero", "romantic"),
    "Pop" to listOf("pop"),
)

/** The family a track's genre (or, without one, its category) belongs to; the genre itself when none fits. */
fun voiceGenreFamily(track: Track): String {
    val genre = track.genre.ifBlank { track.category }
    val text = normalizedVoiceText(genre)
    return genreFamilies.firstOrNull { (_, words) -> words.any { text.contains(it) } }?.first
        ?: genre.trim().replaceFirstChar { it.uppercase() }
}
