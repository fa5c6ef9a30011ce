package com.cylavo.app

import android.content.Context
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// This file shows the last part of the SmartDjStation class. It covers advancing from one track to the
// next, starting the next track fresh or from a prepared deck, and stopping or releasing the station.
// Members used here but declared in other parts:
//   var isPlaying: Boolean
//   var isPreparing: Boolean
//   var visualBpm: Int
//   var currentTitle: String
//   var nextTitle: String
//   var currentPositionMillis: Int (private set)
//   var currentDurationMillis: Int (private set)
//   var status: String
//   fun setDeckVolume(deck: Int, volume: Float)
//   fun start(tracks: List<Track>, allTracks: List<Track>, useGenreBlocks: Boolean)
//   fun ensureUpcomingTrack(): Boolean
//   fun markTrackStarted(track: Track)
//   private fun finishQueue()
//   fun prepareCurrentOutro(track: Track)
//   private fun shouldPresentUpcomingTrack(): Boolean
//   private suspend fun speakUpcomingTrack(track: Track)
//   fun loadCurrent()
//   fun prepareNext()
//   fun monitorPlayback()
internal class SmartDjStation(
    private val context: Context,
    private val scope: CoroutineScope,
    private val audioFocus: DjAudioFocus = DjAudioFocus(context)
) {
    private var monitor: Job? = null
    private var transitionJob: Job? = null
    private var currentAudibleEndMillis: Int? = null
    private var tailQuietSince = 0L
    private var genreSpeaker: TextToSpeech? = null
    private var assistantSongsSinceAnnouncement = 0
    private var assistantFreshStartPending = false
    private var audioFocusPausedAt = 0L
    internal var active = 0
    internal var currentTrackStartedAt = 0L
    internal var genreBlockMode = false
    internal var nextPreparationGeneration = 0
    internal var nextPrepared = false
    internal var nextPreparing = false
    internal var pausedByAudioFocus = false
    internal var playbackGeneration = 0
    internal var queueIndex = 0
    internal var queuePreparationJob: Job? = null
    internal var transitioning = false
    internal val beatMeter = AudioBeatMeter()
    internal val incomingBeatMeter = AudioBeatMeter()
    internal var players: Array<MediaPlayer> = arrayOf(MediaPlayer(), MediaPlayer())
    internal var loudnessEnhancers: Array<LoudnessEnhancer?> = arrayOfNulls(2)
    internal var queue: MutableList<Track> = mutableListOf()
    internal var preparedQueueIndex = -1

    internal fun advanceWithoutFade() {
        if (!ensureUpcomingTrack()) {
            finishQueue()
            return
        }
        if (shouldPresentUpcomingTrack()) {
            // Blocks a second announcement while one is running; every exit path below must clear
            // this flag again.
            if (transitioning) return
            transitioning = true
            // Stops the monitor so it can't trigger another advance while the announcement is
            // speaking.
            monitor?.cancel()
            monitor = null
            // Silencia el deck activo; el anuncio y el cambio de tema corren en una corrutina.
            setDeckVolume(active, 0f)
            val nextTrack = queue.getOrNull(queueIndex + 1)
            if (nextTrack == null) {
                // Clears the guard before finishing so later advances are not blocked for good.
                transitioning = false
                finishQueue()
                return
            }
            scope.launch {
                setDeckVolume(active, 0f)
                setDeckVolume(1 - active, 0f)
                // Descarta el deck precargado: tras el anuncio el siguiente tema arranca desde cero.
                assistantFreshStartPending = true
                nextPrepared = false
                nextPreparing = false
                preparedQueueIndex = -1
                runCatching { players[1 - active].reset() }
                speakUpcomingTrack(nextTrack)
                assistantSongsSinceAnnouncement = 0
                // stop() sets isPlaying to false during the announcement; in that case the flags
                // are cleared and the next track is not started.
                if (!isPlaying) {
                    assistantFreshStartPending = false
                    transitioning = false
                    return@launch
                }
                transitioning = false
                startNextFreshFromZero()
            }
            return
        }
        startNextWithoutFade()
    }

    private fun startNextWithoutFade() {
        if (!ensureUpcomingTrack()) {
            finishQueue()
            return
        }
        val preparedNextIndex = queueIndex + 1
        // The preloaded deck is used only if it holds exactly queueIndex + 1; otherwise the
        // current track is dropped and the next one loads from scratch.
        if (!nextPrepared || preparedQueueIndex != preparedNextIndex) {
            // After removal the next track shifts into slot 0, so queueIndex is always 0 for the
            // current track.
            queue.removeAt(queueIndex)
            queueIndex = 0
            loadCurrent()
            return
        }
        val oldActive = active
        val newActive = 1 - active
        val nextTrack = queue[preparedNextIndex]
        runCatching {
            setDeckVolume(newActive, 1f)
            players[newActive].start()
            assistantFreshStartPending = false
            currentTrackStartedAt = SystemClock.elapsedRealtime()
            // The old deck is reset only after the new one has started, so there is no silent gap.
            players[oldActive].reset()
            active = newActive
            queue.removeAt(queueIndex)
            queueIndex = 0
            beatMeter.attach(players[newActive].audioSessionId)
            nextPrepared = false
            nextPreparing = false
            preparedQueueIndex = -1
            markTrackStarted(nextTrack)
            // After the removal, queue[0] is nextTrack.
            setCurrentTitle(queue[queueIndex].title)
            prepareCurrentOutro(nextTrack)
            setNextTitle(
                if (ensureUpcomingTrack()) queue[queueIndex + 1].title
                else "No quedan canciones pendientes"
            )
            setVisualBpm(queue[queueIndex].bpm)
            AutoMixPlaybackService.start(context, currentTitle)
            prepareNext()
            monitorPlayback()
        }.onFailure {
            // Any exception in the switch falls back to loading the next track fresh.
            queue.removeAt(queueIndex)
            queueIndex = 0
            loadCurrent()
        }
    }

    private fun startNextFreshFromZero() {
        if (!ensureUpcomingTrack()) {
            finishQueue()
            return
        }
        monitor?.cancel()
        monitor = null
        transitionJob?.cancel()
        transitionJob = null
        // Both decks are reset so neither keeps sounding while loadCurrent() starts over.
        runCatching { players[active].reset() }
        runCatching { players[1 - active].reset() }
        queue.removeAt(queueIndex)
        queueIndex = 0
        nextPrepared = false
        nextPreparing = false
        preparedQueueIndex = -1
        // This flag stays set until a prepared-deck start clears it.
        assistantFreshStartPending = true
        loadCurrent()
    }

    fun stop(stopService: Boolean = true) {
        // Bumping both counters marks pending playback and preparation work as belonging to an
        // earlier run.
        playbackGeneration++
        nextPreparationGeneration++
        queuePreparationJob?.cancel()
        queuePreparationJob = null
        monitor?.cancel()
        monitor = null
        transitionJob?.cancel()
        transitionJob = null
        isPlaying = false
        transitioning = false
        isPreparing = false
        currentAudibleEndMillis = null
        tailQuietSince = 0L
        nextPrepared = false
        nextPreparing = false
        preparedQueueIndex = -1
        currentTrackStartedAt = 0L
        currentPositionMillis = 0
        currentDurationMillis = 0
        pausedByAudioFocus = false
        audioFocusPausedAt = 0L
        audioFocus.abandon()
        genreBlockMode = false
        assistantSongsSinceAnnouncement = 0
        assistantFreshStartPending = false
        loudnessEnhancers.forEach { enhancer ->
            runCatching { enhancer?.release() }
        }
        // Two empty slots, one per deck, replace the released enhancers.
        loudnessEnhancers = arrayOfNulls(2)
        players.forEach { player ->
            runCatching { player.stop() }
            runCatching { player.release() }
        }
        beatMeter.release()
        beatMeter.calm()
        incomingBeatMeter.release()
        currentTitle = "Listo para mezclar"
        nextTitle = "Selecciona Iniciar DJ"
        status = "Orden inteligente por género y BPM"
        visualBpm = 0
        if (stopService) AutoMixPlaybackService.stopIfIdle(context)
    }

    fun release() {
        stop()
        beatMeter.release()
        genreSpeaker?.let { tts ->
            runCatching { tts.stop() }
            runCatching { tts.shutdown() }
        }
        genreSpeaker = null
        // Cancelling the scope comes last; it ends any pending announcement coroutine, so the
        // station can't be restarted through this scope.
        scope.cancel()
    }
}
