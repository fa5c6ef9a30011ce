package com.cylavo.app

/** The main artist only, so "A feat. B" and "A & C" group with "A". */
fun normalizedArtistName(name: String): String =
    normalizedVoiceText(name.split(Regex("(?i)\\s+(feat\\.?|ft\\.?|featuring|x|&|y)\\s+|,")).first())
