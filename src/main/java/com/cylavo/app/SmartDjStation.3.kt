package com.cylavo.app

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SmartDjStation {
    // Two players: `active` indexes the one playing, the other one holds the next track
    lateinit var players: Array<MediaPlayer>
    lateinit var context: Context
    private lateinit var preferences: SharedPreferences
    lateinit var scope: CoroutineScope

    var playbackGeneration = 0
    var queue = mutableListOf<Track>()
    var genreBlockMode = false
    private var assistantSongsSinceAnnouncement = 0
    private var assistantAnnouncementPhraseIndex = 0
    private var personalProfile: String? = null
    var preparedQueueIndex = -1
    var queueIndex = 0
    var active = 0
    var nextPrepared = false
    var nextPreparing = false
    var queuePreparationJob: Job? = null

    var transitioning = false
    private var mixAfterMillis: Int? = 110_000
    var transitionMillis = 12_000
    var masterBpm = 128
    private val playedTrackKeys = mutableSetOf<String>()
    // Tracks used for automatic replenishing when the queue reaches the end.
    var automaticSource = emptyList<Track>()

    private val selectedIds: SnapshotStateList<String> = mutableStateListOf()
    private val playedIds: SnapshotStateList<String> = mutableStateListOf()

    fun start(tracks: List<Track>, allTracks: List<Track> = tracks, useGenreBlocks: Boolean = false) {
        // The previous preparation job is cancelled first so it cannot finish after this start.
        queuePreparationJob?.cancel()
        stop()
        genreBlockMode = useGenreBlocks
        assistantSongsSinceAnnouncement = 0
        assistantAnnouncementPhraseIndex = 0

        val eligiblePlayable = tracks.filter { it.isAutoMixTrack() }
        val eligibleCatalog = allTracks.filter { it.isAutoMixTrack() }

        // With nothing eligible to play and no manual picks, the start ends here, after `stop()`
        // has already run.
        if (eligiblePlayable.isEmpty() && selectedIds.isEmpty()) {
            setStatus("No hay música publicada para mezclar")
            return
        }

        // The generation is read after `stop()` so the launched job carries the value for this
        // start and can be told apart from later starts.
        val generation = playbackGeneration
        // `toList()` copies the selection, so toggles made while the job runs do not change what
        // it sees.
        val currentSelectedIds = selectedIds.toList()
        setPreparing(true)
        setStatus("Preparando la selección sin bloquear la pantalla…")
        queuePreparationJob = scope.launch {
            prepareStartQueue(
                generation = generation,
                eligibleCatalog = eligibleCatalog,
                currentSelectedIds = currentSelectedIds,
                useGenreBlocks = useGenreBlocks,
                eligiblePlayable = eligiblePlayable
            )
        }
    }

    /**
     * Builds a queue from a spoken request. Tracks already played in this session are skipped
     * unless nothing else is left for the request.
     */
    fun playVoiceSource(
        tracks: List<Track>,
        allTracks: List<Track>,
        label: String,
        useGenreBlocks: Boolean = false
    ) {
        val modeChanged = tracks.filter { it.isAutoMixTrack() }
        val requested = PersonalDjMemory.alternateVoiceTracks(
            context,
            personalProfile,
            label,
            modeChanged,
            useGenreBlocks
        )
        // Already-played tracks are dropped only if something else remains; otherwise the full
        // request is replayed.
        val fresh = requested.filterNot { selectionKey(it) in playedTrackKeys }
        val actualRequest = if (fresh.isNotEmpty()) fresh else requested
        if (actualRequest.isEmpty()) {
            setStatus("Asistente DJ · no encontré música de $label")
            return
        }
        // A linked set keeps the request order and drops duplicate keys.
        val requestedKeys = actualRequest.mapTo(linkedSetOf(), ::selectionKey)
        // When idle, the request becomes the selection and goes through a normal start instead of
        // editing a live queue.
        if (!isPlaying) {
            selectedIds.clear()
            selectedIds.addAll(actualRequest.map(::selectionKey))
            start(actualRequest, allTracks, useGenreBlocks)
            return
        }

        queuePreparationJob?.cancel()
        val generation = playbackGeneration
        setStatus("Asistente DJ · preparando todos los temas de $label…")
        queuePreparationJob = scope.launch {
            prepareVoiceQueue(generation, useGenreBlocks, label, requestedKeys, actualRequest)
        }
    }

    fun toggleSelection(track: Track) {
        val key = selectionKey(track)

        if (selectedIds.contains(key)) {
            selectedIds.remove(key)
            if (isPlaying) removeFromLiveQueue(key)
        } else {
            // This is read before the add below, so only the first pick of an empty selection
            // replaces the automatic remainder.
            val wasEmptySelection = selectedIds.isEmpty()
            // Picking a played track again removes it from the stored history.
            if (key in playedIds) {
                playedIds.remove(key)
                savePlayedHistory()
            }
            selectedIds.add(key)
            if (isPlaying) addToLiveQueue(track, wasEmptySelection)
        }
    }

    private fun addToLiveQueue(track: Track, replaceAutomaticRemainder: Boolean) {
        val current = queue.getOrNull(queueIndex) ?: return
        if (selectionKey(track) == selectionKey(current)) {
            setStatus("Ese tema ya está sonando")
            return
        }

        // During a transition the new song is only appended to the end of the queue.
        if (transitioning) {
            val alreadyQueued = queue.any { selectionKey(it) == selectionKey(track) }
            if (!alreadyQueued) queue += track
            setStatus("Añadida a la cola: ${track.title}")
            return
        }

        val selectedKeys = selectedIds.toSet()
        // The first manual pick turns an automatic folder/catalog queue into a selection queue.
        // Later picks keep the already-selected upcoming tracks and append the new pick after them.
        val remainingSelections = if (replaceAutomaticRemainder) {
            emptyList()
        } else {
            queue.drop(queueIndex + 1).filter {
                selectionKey(it) in selectedKeys && selectionKey(it) != selectionKey(track)
            }
        }
        // The queue is rebuilt with the current track at index 0. For example, [A,B,C,D] at index
        // 1 with C selected and new pick E becomes [B,C,E], and the status reports E as number 2.
        queue = (listOf(current) + remainingSelections + track).toMutableList()
        queueIndex = 0
        refreshPreparedTrack()
        setStatus("Cola actualizada · ${track.title} será la número ${queue.size - 1}")
    }

    private fun removeFromLiveQueue(key: String) {
        // During a transition the key has already left `selectedIds`, but the queue is left
        // unchanged.
        if (transitioning) return
        val current = queue.getOrNull(queueIndex) ?: return
        val remainingSelections = queue.drop(queueIndex + 1).filterNot { selectionKey(it) == key }
        queue = (listOf(current) + remainingSelections).toMutableList()
        queueIndex = 0
        refreshPreparedTrack()
        setStatus("Tema retirado de la cola")
    }

    fun refreshPreparedTrack() {
        nextPrepared = false
        nextPreparing = false
        preparedQueueIndex = -1
        // `1 - active` is the other player (0 becomes 1, 1 becomes 0). Reset failures are ignored.
        runCatching { players[1 - active].reset() }
        // Index 1 is the next track only because callers first rebuild the queue with `queueIndex`
        // at 0.
        setNextTitle(queue.getOrNull(1)?.title ?: "Selecciona otra canción")
        prepareNext()
    }

    /**
     * Tops up the live queue from the automatic source when no upcoming entry is left, using
     * the first track that was neither played nor queued. Returns whether an upcoming track exists.
     */
    fun ensureUpcomingTrack(): Boolean {
        if (queueIndex + 1 < queue.size) return true
        val queuedKeys = queue.mapTo(mutableSetOf(), ::selectionKey)
        // Candidates are taken in source order. If none qualifies, the queue is unchanged and the
        // method returns false.
        val replacement = automaticSource.firstOrNull { candidate ->
            selectionKey(candidate) !in playedTrackKeys && selectionKey(candidate) !in queuedKeys
        }
        if (replacement != null) queue += replacement
        return queueIndex + 1 < queue.size
    }

    /** Records a starting song and moves a manual pick from pending selections to the played history. */
    fun markTrackStarted(track: Track) {
        val key = selectionKey(track)
        playedTrackKeys += key
        PersonalDjMemory.recordPlay(context, personalProfile, track)
        assistantSongsSinceAnnouncement++
        if (selectedIds.contains(key)) {
            selectedIds.remove(key)
            // The guard keeps `playedIds` free of duplicates and skips a redundant write.
            if (key !in playedIds) {
                playedIds.add(key)
                savePlayedHistory()
            }
        }
    }

    private fun savePlayedHistory() {
        // The history is stored as a set, so its order is not kept.
        preferences.edit().putStringSet("played_selection_ids", playedIds.toSet()).apply()
    }

    /** Clears the stored history of played selections. */
    fun resetPlayedHistory() {
        playedIds.clear()
        preferences.edit().remove("played_selection_ids").apply()
        setStatus("Historial reiniciado · puedes volver a marcar esos temas")
    }

    private fun finishQueue() {
        stop()
        setStatus("La carpeta terminó · elige otra carpeta o nuevos temas")
        setNextTitle("No quedan canciones pendientes")
    }

    fun selectAll(tracks: List<Track>) {
        selectedIds.clear()
        selectedIds.addAll(
            tracks.filter {
                it.category.equals("Música", true) || it.category.equals("Mixes", true)
            }.map(::selectionKey)
        )
        if (isPlaying) {
            val current = queue.getOrNull(queueIndex)
            if (current != null) {
                // The current track is filtered out so it appears only once, at the head.
                val rest = tracks.filter { selectionKey(it) != selectionKey(current) }
                queue = (listOf(current) + rest).toMutableList()
                queueIndex = 0
                refreshPreparedTrack()
            }
        }
    }

    fun clearSelection() {
        selectedIds.clear()
        setStatus(
            if (isPlaying) "La cola actual continuará; elige temas para cambiar lo siguiente"
            else "Sin selección: el DJ reproducirá la carpeta completa"
        )
    }
    /**
     * The duration is recomputed from `masterBpm` after the mode is set. The status shows seconds,
     * so 12000 ms reads as 12.0s.
     */
    fun chooseTransitionMode(mode: String) { setTransitionMode(mode); transitionMillis = calculatedTransitionMillis(masterBpm); saveMixSettings(); setStatus("Transición ${transitionModeLabel()} · ${transitionMillis / 1000f}s") }
    fun choosePlayDuration(mode: String) {
        // This is read before the mode changes so that leaving complete-track mode can restore the
        // short-mix defaults.
        val wasComplete = completeTrackMixEnabled
        setPlayDurationMode(mode)
        mixAfterMillis = playDurationMillis(mode)
        if (mode == "FULL") {
            setEntryPointMode("START")
            setTrimSilenceEnabled(true)
            crossfaderFxEnabled = true
            setTransitionEffectMode("FADE")
        } else if (wasComplete) {
            applyShortMixDefaultProfile(mode)
        }
        saveMixSettings()
        setStatus(
            if (mode == "FULL") "Canción completa · inicio real, salida final y fundido sincronizado"
            else "Cambio de canción: ${playDurationLabel()}"
        )
    }

    fun toggleCompleteTrackMix() {
        if (completeTrackMixEnabled) {
            applyShortMixDefaultProfile()
            setStatus("Predeterminado activo · salida inteligente entre 1:30 y 2:00")
        } else {
            setPlayDurationMode("FULL")
            // Null means there is no fixed mix-out time, so the song plays to its end.
            mixAfterMillis = null
            setEntryPointMode("START")
            setTrimSilenceEnabled(true)
            crossfaderFxEnabled = true
            setTransitionEffectMode("FADE")
            beatMixEnabled = false
            setStatus("Canciones completas activas · inicio limpio, final real y fundido suave")
        }
        saveMixSettings()
    }

    private fun applyShortMixDefaultProfile(durationMode: String = "AUTO_SHORT") {
        setPlayDurationMode(durationMode)
        mixAfterMillis = playDurationMillis(durationMode)
        setAutoGainEnabled(false)
        beatMixEnabled = false
        setEntryPointMode("START")
        setTrimSilenceEnabled(true)
        setVocalAtTransitionEndEnabled(false)
        setEnergyEntrySelectorEnabled(true)
        setFlexibleEnergyMomentEnabled(false)
        crossfaderFxEnabled = true
        setTransitionEffectMode("FADE")
    }

    fun chooseTransitionEffect(mode: String) {
        setTransitionEffectMode(mode)
        saveMixSettings()
        setStatus("Efecto ${transitionEffectLabel(mode)} activado")
    }

    fun toggleCrossfaderFx() {
        crossfaderFxEnabled = !crossfaderFxEnabled
        saveMixSettings()
        setStatus(if (crossfaderFxEnabled) "Crossfader FX activado" else "Crossfader FX desactivado · fundido limpio")
    }

    fun toggleBeatMix() {
        beatMixEnabled = !beatMixEnabled
        saveMixSettings()
        setStatus(if (beatMixEnabled) "Mezcla de tiempo activada" else "Mezcla libre activada")
    }

}
