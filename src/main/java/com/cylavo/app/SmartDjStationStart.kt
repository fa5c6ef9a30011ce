/*
 * Builds the playback queue for a station start, then resets both decks and loads the first track.
 * The order is prepared off the main thread and dropped if playbackGeneration has moved on.
 * Selected ids are resolved against the full catalog, and the first positive bpm sets the master
 * tempo and transition length.
 */
package com.cylavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SmartDjStation.startPlayback(
    generation: Int,
    completeCatalog: List<Track>,
    selectedSnapshot: List<String>,
    useGenreBlocks: Boolean,
    playable: List<Track>
) {
    val preparedOrder = withContext(Dispatchers.Default) {
        preparedOrder(useGenreBlocks, playable)
    }
    // A newer start request superseded this one while the order was being prepared
    if (generation != playbackGeneration) return
    automaticSource = preparedOrder
    val completeById = completeCatalog.associateBy { selectionKey(it) }
    // Ids missing from the catalog are dropped, keeping snapshot order.
    val selected = selectedSnapshot.mapNotNull { completeById[it] }
    if (selectedSnapshot.isNotEmpty()) {
        // An empty snapshot leaves selectedIds untouched.
        selectedIds.retainAll(completeById.keys)
    }
    // Genre blocks always use the automatic order; otherwise a valid manual selection wins
    queue = if (useGenreBlocks) automaticSource.toMutableList()
    else selected.ifEmpty { automaticSource }.toMutableList()
    if (queue.isEmpty()) {
        isPreparing = false
        status = "No hay canciones válidas en esta selección"
        return
    }
    // Tracks with bpm of zero or less are skipped; with none left, masterBpm is 0.
    masterBpm = queue.firstOrNull { it.bpm > 0 }?.bpm ?: 0
    transitionMillis = calculatedTransitionMillis(masterBpm)
    players = arrayOf(configuredPlayer(), configuredPlayer())
    // Failures while releasing old enhancers are ignored.
    loudnessEnhancers.forEach { runCatching { it?.release() } }
    loudnessEnhancers = arrayOfNulls(2)
    deckAttenuation = floatArrayOf(1f, 1f)
    active = 0
    queueIndex = 0
    transitioning = false
    nextPrepared = false
    nextPreparing = false
    // -1 means no queue index has been prepared yet.
    preparedQueueIndex = -1
    queuePreparationJob = null
    loadCurrent()
}
