package com.cylavo.app

/**
 * What a spoken [phrase] asks for: the catalog's tracks it names by title, artist or genre family,
 * compared through normalizedVoiceText, with genre blocks when it names more than one family.
 * Null when it names nothing.
 */
internal fun voiceSmartSelection(phrase: String, catalog: List<Track>): VoiceSmartSelection? {
    val spoken = " ${normalizedVoiceText(phrase)} "
    fun named(text: String) = normalizedVoiceText(text).let { it.isNotEmpty() && spoken.contains(" $it ") }
    val families = catalog.groupBy(::voiceGenreFamily)
        .filter { (family, tracks) -> named(family) || tracks.any { named(it.genre) } }.keys
    val titles = catalog.filter { named(it.title) }
    val artists = catalog.filter { named(normalizedArtistName(it.artist)) }
    val tracks = (titles + artists + catalog.filter { voiceGenreFamily(it) in families }).distinctBy(::selectionKey)
    if (tracks.isEmpty()) return null
    val label = (families + titles.map { it.title } + artists.map { normalizedArtistName(it.artist) }.distinct()).joinToString(" y ")
    return VoiceSmartSelection(label, tracks, genreBlocks = families.size > 1)
}
