package com.cylavo.app

import java.text.Normalizer
import java.util.Locale

/** Lower case, accents dropped, anything but letters and digits turned into single spaces. */
fun normalizedVoiceText(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
