/*
 * Plays entries of demoTracks through one active MediaPlayer and exposes its state to Compose as
 * observable properties. play() tears down the current player, increments playbackGeneration and
 * launches loadTrack on a main-thread scope. planRadioRecommendation chooses radioNextIndex, and
 * prepareRadioRecommendation preloads that track into the queuedPlayer fields. refresh() has to be
 * polled while audio plays: it updates progress and, near the audible end, either starts a
 * crossfade to the queued player or calls next(). Audio-focus callbacks pause, resume or duck
 * through setRadioVolume, and most playback changes are also sent to AutoMixPlaybackService.
 */
package com.cylavo.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class DemoPlayer(internal val context: Context) {

    /**
     * Each call builds a new player tagged as music media. play and stopPlayback call it after
     * releasing the old instance because a released MediaPlayer cannot be reused.
     */
    internal fun radioPlayer(): MediaPlayer = MediaPlayer().apply {
        setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        )
    }

    /**
     * Index into demoTracks, or null when nothing is selected. play clamps it into range before
     * storing it.
     */
    var currentIndex by mutableStateOf<Int?>(null); internal set
    var isPlaying by mutableStateOf(false); internal set
    var isLoading by mutableStateOf(false); internal set
    /**
     * Fraction of the track played so far, set by refresh as position divided by duration.
     */
    var progress by mutableFloatStateOf(0f); private set
    var positionLabel by mutableStateOf("0:00"); private set
    var durationLabel by mutableStateOf("0:00"); internal set
    var radioMessage by mutableStateOf("Radio inteligente lista"); internal set

    /**
     * The active player, which is the outgoing one during a crossfade. It is replaced, not reset,
     * whenever a new track starts.
     */
    internal var mediaPlayer: MediaPlayer = radioPlayer()
    internal val beatMeter = AudioBeatMeter()

    /**
     * playWhenReady keeps the autoPlay argument of the last play. prepared stays false until
     * loading finishes, and seek, refresh and toggle check it before touching the player.
     */
    internal var playWhenReady = true
    internal var prepared = false
    /**
     * Key passed to PersonalDjMemory. A blank email becomes "guest".
     */
    internal var personalProfile = "guest"
    internal var radioNextIndex: Int? = null
    private var radioRotation = 0
    /**
     * Ordered demoTracks indices from a voice selection. While the current index is in this list,
     * planRadioRecommendation follows it instead of ranking tracks.
     */
    private var requestedQueue: List<Int> = emptyList()
    private var requestedQueueLabel: String = ""
    /**
     * Indices played before the current one, used by previous(). play drops the oldest entry once
     * there are more than 30.
     */
    private val playbackBackStack = ArrayDeque<Int>()

    /**
     * Incremented by play, stop and stopPlayback, and passed to each launched load or preload.
     */
    internal var playbackGeneration = 0
    private var loadingJob: Job? = null
    private var preloadJob: Job? = null
    private var crossfadeJob: Job? = null

    /**
     * True from the moment the queued player starts until the crossfade work clears it. While it
     * is true, refresh skips both auto-advance branches.
     */
    internal var crossfading = false
    internal var pausedByAudioFocus = false
    /**
     * The queued fields describe one preloaded next track. releaseQueuedPlayer clears all of them
     * together.
     */
    internal var queuedPlayer: MediaPlayer? = null
    internal var queuedIndex: Int? = null
    /**
     * When non-null, refresh uses this as the track's effective end instead of the full duration.
     */
    internal var queuedAudibleEndMillis: Int? = null
    internal var queuedPrepared = false
    internal var currentAudibleEndMillis: Int? = null
    /**
     * Per-player gain multipliers that setRadioVolume applies on top of the base volume.
     */
    internal var currentAttenuation = 1f
    internal var queuedAttenuation = 1f
    internal var loudnessEnhancer: LoudnessEnhancer? = null
    internal var queuedLoudnessEnhancer: LoudnessEnhancer? = null
    /**
     * The callbacks are, in order, focus loss (with a resume flag), focus regained, duck and
     * restore.
     */
    internal val audioFocus = DjAudioFocus(
        context,
        { resumeWhenAvailable -> pauseForAudioFocus(resumeWhenAvailable) },
        { resumeAfterAudioFocus() },
        { duckForNavigation() },
        { restoreAfterNavigation() }
    )
    /**
     * Global multiplier: 0.28 while ducked for navigation, 1 otherwise.
     */
    private var audioFocusVolume = 1f

    /**
     * SupervisorJob keeps one failed job from cancelling its siblings. Main.immediate runs
     * launched work on the main thread, where it can write the Compose state directly.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal fun setRadioVolume(player: MediaPlayer, volume: Float, attenuation: Float) {
        // Example: volume 1, attenuation 0.8 and ducked focus 0.28 give 0.224. The product is
        // clamped again, so an attenuation above 1 cannot push the volume past 1.
        val finalVolume = (volume.coerceIn(0f, 1f) * attenuation * audioFocusVolume).coerceIn(0f, 1f)
        runCatching { player.setVolume(finalVolume, finalVolume) }
    }

    /**
     * Re-applies volume with base 1 so the new focus multiplier takes effect at once. The queued
     * player is adjusted only during a crossfade, when it is audible.
     */
    internal fun duckForNavigation() {
        audioFocusVolume = 0.28f
        setRadioVolume(mediaPlayer, 1f, currentAttenuation)
        if (crossfading) queuedPlayer?.let { setRadioVolume(it, 1f, queuedAttenuation) }
        radioMessage = "Maps hablando · la música continúa más suave"
    }

    internal fun restoreAfterNavigation() {
        audioFocusVolume = 1f
        setRadioVolume(mediaPlayer, 1f, currentAttenuation)
        if (crossfading) queuedPlayer?.let { setRadioVolume(it, 1f, queuedAttenuation) }
        radioMessage = "Reproducción continua · volumen normal"
    }

    /**
     * These forward the beat meter's analysis values for the visualiser.
     */
    val waveEnergy get() = beatMeter.energy
    val waveBass get() = beatMeter.bass
    val waveBeat get() = beatMeter.beat
    val waveSpectrum get() = beatMeter.spectrum

    /**
     * Indexes directly because play keeps currentIndex in range. nextRecommendation uses getOrNull
     * instead.
     */
    val currentTrack: Track? get() = currentIndex?.let { demoTracks[it] }
    val nextRecommendation: Track? get() = radioNextIndex?.let { demoTracks.getOrNull(it) }

    /**
     * A new profile changes both the recent-track filter and the preference scores, so the
     * recommendation is planned again.
     */
    fun usePersonalProfile(email: String) {
        personalProfile = email.ifBlank { "guest" }
        planRadioRecommendation()
        // The track preloaded for the crossfade follows the new recommendation.
        if (prepared && !crossfading) prepareRadioRecommendation(playbackGeneration)
    }

    /**
     * Steps run in this order: clamp the index, update the back stack, reset the UI state, plan
     * the next track, bump the generation, cancel pending jobs, release both players, then launch
     * the load.
     */
    fun play(
        index: Int,
        autoPlay: Boolean = true,
        rememberPrevious: Boolean = true,
        keepRequestedQueue: Boolean = false
    ) {
        if (demoTracks.isEmpty()) return
        // Example: with 10 tracks, 12 becomes 9 and -3 becomes 0.
        val safeIndex = index.coerceIn(demoTracks.indices)
        // Callers that continue a voice queue pass keepRequestedQueue. Any other call drops the
        // queue.
        if (!keepRequestedQueue) {
            requestedQueue = emptyList()
            requestedQueueLabel = ""
        }
        val previousIndex = currentIndex
        // previous() passes rememberPrevious=false, so stepping back does not push the track it
        // leaves. Replaying the same index is not recorded either.
        if (rememberPrevious && previousIndex != null && previousIndex != safeIndex) {
            playbackBackStack.addLast(previousIndex)
            while (playbackBackStack.size > 30) playbackBackStack.removeFirst()
        }
        currentIndex = safeIndex
        playWhenReady = autoPlay
        prepared = false
        isLoading = true
        isPlaying = false
        progress = 0f
        positionLabel = "0:00"
        durationLabel = demoTracks[safeIndex].duration

        // Runs after currentIndex is set, because it plans from the new current track.
        planRadioRecommendation()
        val track = demoTracks[safeIndex]
        playbackGeneration++
        val generation = playbackGeneration

        // The jobs are cancelled before the players are released, so no pending work runs against
        // the old player.
        loadingJob?.cancel()
        preloadJob?.cancel()
        crossfadeJob?.cancel()

        releaseQueuedPlayer()
        crossfading = false
        pausedByAudioFocus = false
        currentAudibleEndMillis = null

        // Errors are swallowed so that a player in a bad state can still be released and replaced.
        runCatching { if (mediaPlayer.isPlaying) mediaPlayer.stop() }
        runCatching { mediaPlayer.release() }
        runCatching { loudnessEnhancer?.release() }
        loudnessEnhancer = null
        mediaPlayer = radioPlayer()

        loadingJob = scope.launch {
            loadTrack(track = track, generation = generation)
        }
    }

    /**
     * Maps each requested track to its first demoTracks index with the same selectionKey.
     * Unmatched tracks, duplicates and Videos or Packs entries are dropped. Example: [A, B, A,
     * video] becomes [indexA, indexB]. If nothing is left it returns false and playback is
     * untouched.
     */
    fun playVoiceCollection(tracks: List<Track>, label: String): Boolean {
        val indices = tracks.mapNotNull { target ->
            demoTracks.indexOfFirst { selectionKey(it) == selectionKey(target) }.takeIf { it >= 0 }
        }.distinct().filter { index ->
            !demoTracks[index].category.equals("Videos", true) &&
                !demoTracks[index].category.equals("Packs", true)
        }
        if (indices.isEmpty()) return false
        requestedQueue = indices
        requestedQueueLabel = label.trim().ifBlank { "selección por voz" }
        // keepRequestedQueue stops play from clearing the queue it just received, so the
        // recommendation planned inside play follows the queue.
        play(indices.first(), keepRequestedQueue = true)
        return true
    }

    /**
     * Does nothing without a valid recommendation. Otherwise it cancels any earlier preload and
     * releases its player first, so only one queued player exists.
     */
    internal fun prepareRadioRecommendation(generation: Int) {
        val index = radioNextIndex ?: return
        val track = demoTracks.getOrNull(index) ?: return
        preloadJob?.cancel()
        releaseQueuedPlayer()
        preloadJob = scope.launch { prepareRadioNext(scope, generation, index, track) }
    }

    private fun startRadioCrossfade(remainingMillis: Int) {
        if (crossfading || !queuedPrepared) return
        val nextPlayer = queuedPlayer ?: return
        val nextIndex = queuedIndex ?: return
        val outgoingPlayer = mediaPlayer
        val nextTrack = demoTracks.getOrNull(nextIndex) ?: return
        crossfading = true
        // Example: 3100 ms remaining gives a 2800 ms fade, and 900 ms gives 1600 ms.
        val fadeMillis = remainingMillis.coerceIn(1600, 2800)
        // If the next player fails to start, crossfading is reset and no fade work is launched.
        // The queued player stays prepared.
        runCatching { nextPlayer.start() }.onFailure {
            crossfading = false
            return
        }

        crossfadeJob = scope.launch {
            crossfadeRadio(fadeMillis, nextPlayer, nextIndex, nextTrack, outgoingPlayer)
        }
    }

    internal fun releaseQueuedPlayer() {
        // Cleared first so that refresh cannot start a crossfade with a player that is being
        // released.
        queuedPrepared = false
        runCatching { queuedPlayer?.release() }
        runCatching { queuedLoudnessEnhancer?.release() }
        queuedPlayer = null
        queuedIndex = null
        queuedAudibleEndMillis = null
        queuedLoudnessEnhancer = null
    }

    /**
     * With nothing selected it plays track 0. With a selected but unprepared track it reloads that
     * track. Otherwise it pauses or resumes the current player.
     */
    fun toggle() {
        val index = currentIndex
        if (index == null) {
            play(0)
        } else if (!prepared) {
            play(index)
        } else {
            runCatching {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                    isPlaying = false
                    beatMeter.calm()
                    pausedByAudioFocus = false
                    // Focus is abandoned on a manual pause, and pausedByAudioFocus is cleared so
                    // that a later focus gain does not restart playback.
                    audioFocus.abandon()
                    currentTrack?.let { track ->
                        val dur = runCatching { mediaPlayer.duration.toLong() }.getOrDefault(0L)
                        val pos = runCatching { mediaPlayer.currentPosition.toLong() }.getOrDefault(0L)
                        AutoMixPlaybackService.start(
                            context, track.title, artist = track.artist, coverUrl = track.coverUrl,
                            playing = false, durationMs = dur, positionMs = pos
                        )
                    }
                } else {
                    // Playback starts only if focus is granted. The return leaves toggle from
                    // inside the inline runCatching block.
                    if (!audioFocus.request(allowDuringCommunication = true)) {
                        radioMessage = "Otra aplicación está usando el audio"
                        return
                    }
                    pausedByAudioFocus = false
                    mediaPlayer.start()
                    isPlaying = true
                    currentTrack?.let { track ->
                        val dur = runCatching { mediaPlayer.duration.toLong() }.getOrDefault(0L)
                        val pos = runCatching { mediaPlayer.currentPosition.toLong() }.getOrDefault(0L)
                        AutoMixPlaybackService.start(
                            context, track.title, artist = track.artist, coverUrl = track.coverUrl,
                            durationMs = dur, positionMs = pos
                        )
                    }
                }
            }
        }
    }

    /**
     * Does nothing when neither player is audible. pausedByAudioFocus records whether the loss
     * allows resuming later, which resumeAfterAudioFocus checks. Both players are paused so a
     * crossfade stops together.
     */
    internal fun pauseForAudioFocus(resumeWhenAvailable: Boolean) {
        if (!isPlaying && !crossfading) return
        pausedByAudioFocus = resumeWhenAvailable
        runCatching { if (mediaPlayer.isPlaying) mediaPlayer.pause() }
        runCatching { queuedPlayer?.let { player -> if (player.isPlaying) player.pause() } }
        beatMeter.calm()
        isPlaying = false
        radioMessage = "Pausado · otra aplicación está reproduciendo audio"
        currentTrack?.let { track ->
            val dur = runCatching { mediaPlayer.duration.toLong() }.getOrDefault(0L)
            val pos = runCatching { mediaPlayer.currentPosition.toLong() }.getOrDefault(0L)
            AutoMixPlaybackService.start(
                context, track.title, artist = track.artist, coverUrl = track.coverUrl,
                playing = false, durationMs = dur, positionMs = pos
            )
        }
    }

    internal fun resumeAfterAudioFocus() {
        // Resumes only playback that a focus loss paused with permission to resume. The queued
        // player restarts only if a crossfade was under way.
        if (!pausedByAudioFocus || !prepared) return
        pausedByAudioFocus = false
        runCatching {
            if (!mediaPlayer.isPlaying) mediaPlayer.start()
            if (crossfading) queuedPlayer?.let { player -> if (!player.isPlaying) player.start() }
            isPlaying = true
            // The beat meter is reattached to the current player's audio session.
            beatMeter.attach(mediaPlayer.audioSessionId)
            currentTrack?.let { track ->
                val dur = runCatching { mediaPlayer.duration.toLong() }.getOrDefault(0L)
                val pos = runCatching { mediaPlayer.currentPosition.toLong() }.getOrDefault(0L)
                AutoMixPlaybackService.start(
                    context, track.title, artist = track.artist, coverUrl = track.coverUrl,
                    durationMs = dur, positionMs = pos
                )
            }
            radioMessage = "Reproducción reanudada"
        }.onFailure { isPlaying = false }
    }

    fun next() {
        if (demoTracks.isEmpty()) return
        // Without a recommendation it falls back to the next index, wrapping. Example: null
        // becomes 0, and index 9 of 10 becomes 0.
        val recommendation = radioNextIndex
            ?: ((currentIndex ?: -1) + 1).mod(demoTracks.size)
        val currentPosition = currentIndex?.let { requestedQueue.indexOf(it) } ?: -1
        val requestedRecommendation = requestedQueue.getOrNull(currentPosition + 1)
        // The voice queue is kept only when the track played is the queue's next entry. Example:
        // queue [4, 7, 2] with current 7 expects 2, and any other target drops the queue.
        val keepRequestedQueue = currentPosition >= 0 && requestedRecommendation == recommendation
        play(recommendation, keepRequestedQueue = keepRequestedQueue)
    }

    fun previous() {
        if (demoTracks.isEmpty()) return
        // With an empty back stack it steps back one and wraps: index 0, or no current track,
        // moves to the last index.
        val previousIndex = playbackBackStack.removeLastOrNull() ?: ((currentIndex ?: 0) - 1).mod(demoTracks.size)
        play(previousIndex, rememberPrevious = false)
    }

    /**
     * Checks three cases in order: a pending voice-queue entry, single-play categories that get no
     * follow-up, and radio ranking within the same category. A finished voice queue is cleared and
     * falls through to the later cases.
     */
    internal fun planRadioRecommendation() {
        val index = currentIndex
        if (index == null) {
            radioNextIndex = null
            radioMessage = "Radio inteligente lista"
            return
        }
        val current = demoTracks.getOrNull(index) ?: return
        val requestedPosition = requestedQueue.indexOf(index)
        if (requestedPosition >= 0) {
            val voiceNext = requestedQueue.getOrNull(requestedPosition + 1)
            if (voiceNext != null) {
                radioNextIndex = voiceNext
                radioMessage = "Asistente · ${requestedPosition + 1}/${requestedQueue.size} de $requestedQueueLabel"
                return
            }
            requestedQueue = emptyList()
            requestedQueueLabel = ""
        }
        if (current.category.equals("Videos", true) || current.category.equals("Packs", true)) {
            radioNextIndex = null
            radioMessage = "Reproducción individual"
            return
        }

        // Candidates share the current category, compared without case, excluding the current
        // index itself.
        val sameChannel = demoTracks.withIndex().filter { entry ->
            entry.index != index &&
                entry.value.category.equals(current.category, true) &&
                !entry.value.category.equals("Videos", true) &&
                !entry.value.category.equals("Packs", true)
        }
        if (sameChannel.isEmpty()) {
            radioNextIndex = null
            radioMessage = "No hay más temas relacionados"
            return
        }

        // Prioriza temas no escuchados recientemente; si no queda ninguno, usa todo el canal.
        val recent = PersonalDjMemory.recentTrackKeys(context, personalProfile)
        val unheard = sameChannel.filter { !recent.contains(selectionKey(it.value)) }
        val pool = unheard.ifEmpty { sameChannel }

        // Puntos de preferencia personal: cuanto antes aparece en las recomendaciones, más puntos.
        val preferred = PersonalDjMemory.recommendations(context, personalProfile, pool.map { it.value }, 50)
            .mapIndexed { position, track ->
                selectionKey(track) to (50 - position).coerceAtLeast(0)
            }.toMap()

        val currentFamily = voiceGenreFamily(current)
        // Lleva el tempo al rango 70..175 doblando o partiendo a la mitad.
        fun normalizedTempo(value: Int): Int {
            var tempo = value
            // Example: 60 becomes 120, 200 becomes 100, and 400 becomes 100 after two halvings.
            // Zero or negative values are unchanged, and the scoring code treats them as having no
            // tempo.
            while (tempo in 1..69) tempo *= 2
            while (tempo > 175) tempo /= 2
            return tempo
        }
        val currentTempo = normalizedTempo(current.bpm)

        // Ordena por familia musical, cercanía de BPM y preferencia personal.
        val ranked = pool.sortedByDescending { candidate ->
            val track = candidate.value
            // The family bonus of 1000 is larger than the best possible sum of the other scores
            // (200 + 20 + 50), so any family match outranks every non-match.
            val familyScore = if (voiceGenreFamily(track) == currentFamily) 1000 else 0
            // Example: current tempo 120 and candidate 128 give 200 - 8 = 192. A gap of 200 BPM or
            // more scores 0.
            val tempoScore = if (currentTempo > 0 && track.bpm > 0) {
                (200 - abs(normalizedTempo(track.bpm) - currentTempo)).coerceAtLeast(0)
            } else 0
            val artistScore = if (track.artist.equals(current.artist, true)) 20 else 0
            familyScore + tempoScore + artistScore + (preferred[selectionKey(track)] ?: 0)
        }

        // Elige al azar entre los mejores candidatos; la semilla cambia en cada rotación.
        radioRotation++
        val shortlist = ranked.take(minOf(8, ranked.size))
        // The seed depends on the current track, the profile and the rotation counter, so repeated
        // planning for the same track can still choose a different shortlist entry.
        val seed = selectionKey(current).hashCode() xor personalProfile.hashCode() xor (radioRotation * 1000003)
        val selected = shortlist.shuffled(Random(seed)).first()
        radioNextIndex = selected.index
        val next = selected.value
        val detail = if (currentTempo > 0 && next.bpm > 0) {
            "${voiceGenreFamily(next)} · ${abs(normalizedTempo(next.bpm) - currentTempo)} BPM de diferencia"
        } else {
            voiceGenreFamily(next)
        }
        radioMessage = "Radio inteligente · $detail"
    }

    fun seek(fraction: Float) {
        if (!prepared) return
        // Example: a fraction of 0.5 on a 200000 ms track seeks to 100000 ms. refresh then updates
        // the labels straight away.
        runCatching { mediaPlayer.seekTo((mediaPlayer.duration * fraction.coerceIn(0f, 1f)).toInt()); refresh() }
    }

    fun seekToMillis(positionMs: Long) {
        if (!prepared) return
        runCatching {
            val dur = mediaPlayer.duration.toLong()
            // The target is clamped to the track length, and the new position is sent to the
            // playback service.
            mediaPlayer.seekTo(positionMs.coerceIn(0L, dur).toInt())
            refresh()
            currentTrack?.let { track ->
                AutoMixPlaybackService.start(
                    context, track.title, artist = track.artist, coverUrl = track.coverUrl,
                    playing = mediaPlayer.isPlaying,
                    durationMs = mediaPlayer.duration.toLong(),
                    positionMs = mediaPlayer.currentPosition.toLong()
                )
            }
        }
    }

    /**
     * Must be called periodically while playing. It reports progress and drives automatic track
     * changes.
     */
    fun refresh() {
        if (!prepared) return
        runCatching {
            // A floor of 1 avoids dividing by zero when the duration is unknown or zero.
            val duration = mediaPlayer.duration.coerceAtLeast(1)
            val position = mediaPlayer.currentPosition
            progress = position.toFloat() / duration.toFloat()
            positionLabel = formatTime(position)
            durationLabel = formatTime(duration)
            isPlaying = mediaPlayer.isPlaying
            // Example: duration 200000, audible end 195000 and position 192500 leave 2500 ms,
            // which falls in the crossfade window when a queued track is ready.
            val audibleDuration = (currentAudibleEndMillis ?: duration).coerceIn(1, duration)
            val remaining = audibleDuration - position
            if (isPlaying && !crossfading && queuedPrepared && remaining in 1..3100)
                startRadioCrossfade(remaining)
            else if (isPlaying && !crossfading && remaining <= 80 && !queuedPrepared)
                next()
        }
    }

    /**
     * Unlike stopPlayback, this keeps the current player instance, the prepared flag, the duration
     * label and the status message.
     */
    fun stop() {
        playbackGeneration++
        loadingJob?.cancel()
        preloadJob?.cancel()
        crossfadeJob?.cancel()
        releaseQueuedPlayer()
        crossfading = false
        pausedByAudioFocus = false
        audioFocus.abandon()
        runCatching { if (mediaPlayer.isPlaying) mediaPlayer.stop() }
        beatMeter.release()
        beatMeter.calm()
        currentIndex = null
        requestedQueue = emptyList()
        requestedQueueLabel = ""
        isPlaying = false
        progress = 0f
        positionLabel = "0:00"
    }

    /**
     * Pauses without updating the playback service. Focus is abandoned, so a later focus gain does
     * not resume playback.
     */
    fun pause() {
        runCatching { if (mediaPlayer.isPlaying) mediaPlayer.pause() }
        beatMeter.calm()
        isPlaying = false
        pausedByAudioFocus = false
        audioFocus.abandon()
    }

    /**
     * Returns every field to its initial state and swaps in a fresh player, leaving the instance
     * ready for a new play call.
     */
    fun stopPlayback() {
        playbackGeneration++
        loadingJob?.cancel(); loadingJob = null
        preloadJob?.cancel(); preloadJob = null
        crossfadeJob?.cancel(); crossfadeJob = null
        releaseQueuedPlayer()
        crossfading = false
        playWhenReady = false
        prepared = false
        isLoading = false
        isPlaying = false
        pausedByAudioFocus = false
        currentIndex = null
        requestedQueue = emptyList()
        requestedQueueLabel = ""
        progress = 0f
        positionLabel = "0:00"
        durationLabel = "0:00"
        radioMessage = "Radio inteligente lista"
        beatMeter.calm()
        audioFocus.abandon()
        runCatching { loudnessEnhancer?.release() }
        loudnessEnhancer = null
        runCatching { mediaPlayer.release() }
        mediaPlayer = radioPlayer()
    }

    fun release() {
        // After the scope is cancelled, later play calls can no longer launch loading work.
        stopPlayback()
        scope.cancel()
        beatMeter.release()
        runCatching { mediaPlayer.release() }
    }

    internal fun formatTime(milliseconds: Int): String {
        // Example: 125000 ms gives "2:05", and negative input gives "0:00".
        val total = milliseconds.coerceAtLeast(0) / 1000
        return "%d:%02d".format(total / 60, total % 60)
    }
}
