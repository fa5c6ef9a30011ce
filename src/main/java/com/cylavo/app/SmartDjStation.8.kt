package com.cylavo.app

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SmartDjStation(
    internal val context: Context,
    internal val scope: CoroutineScope,
    internal val beatMeter: AudioBeatMeter,
    internal val incomingBeatMeter: AudioBeatMeter,
) {
    internal var players = Array(2) { MediaPlayer() }
    internal val audioFocus = DjAudioFocus(context) { focusEvent ->
        when (focusEvent) {
            DjAudioFocus.Event.TEMPORARY_LOSS -> pauseForAudioFocus(resumeWhenAvailable = true)
            DjAudioFocus.Event.LOSS -> pauseForAudioFocus(resumeWhenAvailable = false)
            DjAudioFocus.Event.GAIN -> resumeAfterAudioFocus()
        }
    }
    internal lateinit var queue: List<Track>
    internal var queueIndex = 0
    internal var preparedQueueIndex = -1
    internal var active = 0
    internal var playbackGeneration = 0
    internal var nextPreparationGeneration = 0
    internal var nextPrepared = false
    internal var nextPreparing = false
    internal var preparedIncomingStartDelayMillis = 0
    internal var preparedTransitionDurationMillis = 0
    internal var transitioning = false
    internal var pausedByAudioFocus = false
    private var audioFocusPausedAt = 0L
    internal var currentTrackStartedAt = 0L
    private var mixAfterMillis: Int? = null
    private var tailQuietSince = 0L
    private var currentAudibleEndMillis: Int? = null
    private var monitor: Job? = null
    private var transitionJob: Job? = null

    internal fun pauseForAudioFocus(resumeWhenAvailable: Boolean) {
        if (!isPlaying) return
        // A permanent loss stores false, so a later focus gain does not resume playback.
        pausedByAudioFocus = resumeWhenAvailable
        audioFocusPausedAt = SystemClock.elapsedRealtime()
        monitor?.cancel()
        monitor = null
        transitionJob?.cancel()
        transitionJob = null
        transitioning = false
        players.forEach { player -> runCatching { if (player.isPlaying) player.pause() } }
        // A fade cut short can leave both decks part-way, so the active deck goes back to full and
        // the other to silent.
        setDeckVolume(active, 1f)
        setDeckVolume(1 - active, 0f)
        setPlaying(false)
        beatMeter.calm()
        incomingBeatMeter.release()
        refreshPreparedTrack()
        setStatus("Pausado · otra aplicación está reproduciendo audio")
        val current = currentTrack
        AutoMixPlaybackService.start(
            context = context,
            status = current?.title ?: currentTitle,
            artist = current?.artist.orEmpty(),
            coverUrl = current?.coverUrl.orEmpty(),
            playing = false,
        )
    }

    internal fun resumeAfterAudioFocus() {
        if (!pausedByAudioFocus || queue.isEmpty()) return
        pausedByAudioFocus = false
        // Shifts the start by the paused span so wall-clock elapsed time excludes the pause.
        // Started at 10,000, paused at 40,000, resumed at 55,000 gives a start of 25,000 and an
        // elapsed time of 30,000.
        val pausedFor = (SystemClock.elapsedRealtime() - audioFocusPausedAt).coerceAtLeast(0L)
        currentTrackStartedAt += pausedFor
        val player = players[active]
        runCatching {
            player.start()
            setPlaying(true)
            beatMeter.attach(player.audioSessionId)
            prepareNext()
            monitorPlayback()
            AutoMixPlaybackService.start(context, currentTitle)
            setStatus("AutoMix reanudado · audio disponible")
        }.onFailure {
            setPlaying(false)
            setStatus("Pulsa Iniciar DJ para continuar")
        }
    }

    fun toggleFromSystemPlayer() {
        if (isPlaying) {
            pauseForAudioFocus(resumeWhenAvailable = true)
            val current = currentTrack
            AutoMixPlaybackService.start(
                context = context,
                status = current?.title ?: currentTitle,
                artist = current?.artist.orEmpty(),
                coverUrl = current?.coverUrl.orEmpty(),
                playing = false,
            )
        } else if (queue.isNotEmpty()) {
            if (audioFocus.request(allowDucking = true)) {
                // Sets the flag so the resume guard passes. A pause already made for focus keeps
                // its original timestamp.
                if (!pausedByAudioFocus) {
                    pausedByAudioFocus = true
                    audioFocusPausedAt = SystemClock.elapsedRealtime()
                }
                resumeAfterAudioFocus()
            } else {
                setStatus("Otra aplicación está usando el audio")
            }
        }
    }

    internal fun loadCurrent() {
        val track = queue[queueIndex]
        val player = players[active]
        // Captured now, so the prepared callback carries this load's generation even if
        // playbackGeneration changes before preparation ends.
        val generation = playbackGeneration
        runCatching {
            player.reset()
            if (track.streamUrl.startsWith("content://")) player.setDataSource(context, Uri.parse(track.streamUrl))
            else player.setDataSource(track.streamUrl)
            player.setOnCompletionListener {
                // While a crossfade runs, completion is left to the transition so the queue does
                // not advance twice.
                if (!transitioning) advanceWithoutFade()
            }
            player.setOnPreparedListener {
                scope.launch { onTrackPrepared(track, generation, it) }
            }
            player.prepareAsync()
        }.onFailure { advanceWithoutFade() }
    }

    internal fun prepareNext() {
        // Keeps a second preparation from resetting the deck while one is in flight.
        if (nextPreparing) return
        if (!ensureUpcomingTrack()) return
        val targetQueueIndex = queueIndex + 1
        val target = 1 - active
        val player = players[target]
        val generation = playbackGeneration
        // Each preparation gets its own number, so callbacks from earlier preparations can be told
        // apart.
        val prepareGeneration = ++nextPreparationGeneration
        nextPrepared = false
        nextPreparing = true
        preparedIncomingStartDelayMillis = 0
        preparedTransitionDurationMillis = 0
        preparedQueueIndex = targetQueueIndex
        runCatching {
            player.reset()
            player.setOnSeekCompleteListener(null)
            val track = queue[targetQueueIndex]
            if (track.streamUrl.startsWith("content://")) player.setDataSource(context, Uri.parse(track.streamUrl))
            else player.setDataSource(track.streamUrl)
            // The incoming deck stays silent until the crossfade raises it.
            setDeckVolume(target, 0f)
            player.setOnCompletionListener {
                if (!transitioning) advanceWithoutFade()
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { _, _, _ ->
                nextPreparing = false
                nextPrepared = false
                true
            }
            player.setOnPreparedListener {
                scope.launch {
                    onNextPrepared(track, generation, prepareGeneration, targetQueueIndex, it, target)
                }
            }
            player.prepareAsync()
        }.onFailure {
            nextPreparing = false
            nextPrepared = false
        }
    }

    // Cada 100 ms revisa la posición del reproductor activo y decide cuándo empezar el cruce.
    internal fun monitorPlayback() {
        monitor?.cancel()
        monitor = scope.launch {
            if (!isPlaying) return@launch
            delay(100L)
            while (true) {
                val player = players[active]
                val duration = runCatching { player.duration }.getOrElse { 0 }
                val position = runCatching { player.currentPosition }.getOrElse { 0 }
                if (currentDurationMillis != duration) currentDurationMillis = duration.coerceAtLeast(0)
                // Position is published only when the whole second changes.
                if (currentPositionMillis / 1000 != position / 1000) currentPositionMillis = position.coerceAtLeast(0)
                // An unknown duration (0 or less) makes remaining Int.MAX_VALUE, so the natural
                // transition can never fire and the final-tail check stays false.
                val remaining = if (duration > 0) duration - position else Int.MAX_VALUE
                val wallElapsed = (SystemClock.elapsedRealtime() - currentTrackStartedAt).coerceAtLeast(0L)
                val scheduledBeatTime = mixAfterMillis?.let { selectedTime ->
                    closestBeatTime(selectedTime, visualBpm)
                }
                // Con mezcla por pulsos, empezamos hasta medio pulso antes del momento elegido.
                val beatSearchLead = if (beatMixEnabled && visualBpm > 0) {
                    (30_000L / visualBpm).coerceAtMost(350L)
                } else 0L
                val reachedSelectedTime = scheduledBeatTime != null &&
                    wallElapsed >= scheduledBeatTime - beatSearchLead
                val reachedNaturalTransition = wallElapsed >= 5_000L &&
                    remaining in 1..(plannedTransitionDuration() + 750)
                val analyzedTransitionPosition = currentAudibleEndMillis?.let { end ->
                    (end - plannedTransitionDuration() - 700).coerceAtLeast(0)
                }
                val reachedAnalyzedOutro = wallElapsed >= 5_000L &&
                    analyzedTransitionPosition != null && position >= analyzedTransitionPosition
                val surelyInFinalTail = if (duration > 0) {
                    // The tail starts at three quarters of the track (at least 5 s in) and also
                    // needs 30 s or less left. For 200,000 ms that means position of 170,000 or
                    // more.
                    position >= (duration * 3 / 4).coerceAtLeast(5_000) && remaining <= 30_000
                } else false
                val liveTailQuiet = currentAudibleEndMillis == null && surelyInFinalTail &&
                    beatMeter.energy <= 0.075f && beatMeter.bass <= 0.075f
                if (liveTailQuiet) {
                    // Keeps the first quiet moment. Any louder sample resets it, so the silence
                    // must be continuous.
                    if (tailQuietSince == 0L) tailQuietSince = SystemClock.elapsedRealtime()
                } else {
                    tailQuietSince = 0L
                }
                // This is only meaningful while tailQuietSince is non-zero, which
                // reachedQuietOutro checks first.
                val quietFor = SystemClock.elapsedRealtime() - tailQuietSince
                // Con el audio completo, el silencio solo cuenta cerca del final o tras la salida analizada.
                val closeToEnd = if (completeTrackMixEnabled) {
                    // For a 4,000 ms plan the window is max(8,000, 6,000) = 8,000 ms before the
                    // end.
                    remaining <= maxOf(8_000, plannedTransitionDuration() + 2_000) ||
                        (analyzedTransitionPosition != null && position >= analyzedTransitionPosition)
                } else true
                val reachedQuietOutro = tailQuietSince > 0L && closeToEnd &&
                    quietFor >= if (completeTrackMixEnabled) 900L else 180L
                // Order sets priority: scheduled time, quiet tail, analyzed outro, then natural
                // end. None starts while a transition is running.
                when {
                    !transitioning && reachedSelectedTime -> requestScheduledCrossfade()
                    !transitioning && reachedQuietOutro -> requestBeatAlignedCrossfade(
                        status = "Silencio final detectado · enlazando ahora…",
                        startAtMillis = 0L,
                    )
                    !transitioning && reachedAnalyzedOutro -> requestBeatAlignedCrossfade(
                        status = "Salida final detectada · enlazando sin espacio vacío…",
                        startAtMillis = 0L,
                    )
                    !transitioning && reachedNaturalTransition -> requestBeatAlignedCrossfade()
                }
                // Pausing also cancels this job; the check stops the loop between ticks.
                if (!isPlaying) break
                delay(100L)
            }
        }
    }

}
