package com.cylavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A spoken request while the DJ plays: the requested tracks, in mix order, replace what follows
 * the current track (during a transition they are only appended) and become the selection.
 */
internal suspend fun SmartDjStation.prepareVoiceQueue(
    generation: Int,
    useGenreBlocks: Boolean,
    label: String,
    requestedKeys: Set<String>,
    requested: List<Track>
) {
    val ordered = withContext(Dispatchers.Default) { preparedOrder(useGenreBlocks, requested) }
    if (generation != playbackGeneration || !isPlaying) return
    val current = queue.getOrNull(queueIndex) ?: return
    val following = ordered.filter { selectionKey(it) != selectionKey(current) }
    selectedIds.clear()
    selectedIds.addAll(requestedKeys - selectionKey(current))
    genreBlockMode = useGenreBlocks
    if (transitioning) {
        following.filter { track -> queue.none { selectionKey(it) == selectionKey(track) } }.forEach(queue::add)
    } else {
        queue = (listOf(current) + following).toMutableList()
        queueIndex = 0
        refreshPreparedTrack()
    }
    status = "Asistente DJ · ${following.size} temas de $label después de este"
}
