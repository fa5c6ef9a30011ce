/*
 * Streams one live radio feed through a single MediaPlayer and exposes its state to Compose as
 * observable properties. play resets the player and prepares the stream asynchronously. The
 * prepared, info, completion and error listeners then set the flags that the watchdog coroutine
 * polls, and every failure goes to scheduleReconnect, which calls play again after a growing
 * delay. While requestedToPlay holds, a metadata loop refreshes title, artist and cover every 9 s.
 * Audio focus callbacks pause, resume or duck the player, and stop must run before release, which
 * also cancels the scope and frees the player.
 */
package com.cylavo.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.PowerManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The coroutines resume on the main dispatcher, and the fields they share with the player
 * listeners and focus callbacks are read and written without locks.
 */
internal class LiveRadioPlayer(private val context: Context) {
    /**
     * SupervisorJob keeps one failed child from cancelling the metadata, watchdog and retry jobs
     * beside it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val beatMeter = AudioBeatMeter()

    /**
     * Created once and reused for every connection; play() resets it and applies the same
     * attributes and wake mode again.
     */
    private val mediaPlayer = MediaPlayer().apply {
        setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build(),
        )
        setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
    }

    private var metadataJob: Job? = null
    private var playbackWatchdogJob: Job? = null
    private var retryJob: Job? = null
    /**
     * True only from the prepared callback until the next reset, and toggle uses it to choose
     * between a fresh play() and a plain start or pause.
     */
    private var prepared = false
    /**
     * Set together with bufferingStartedAt by the info listener, and the watchdog measures stall
     * time against that timestamp.
     */
    private var buffering = false
    /**
     * Counts consecutive reconnects and is cleared only by a successful prepare, so the backoff
     * keeps growing while connections keep failing.
     */
    private var retryAttempt = 0
    /**
     * Set on a transient focus loss; while it is true, the prepared listener does not start
     * playback and the watchdog counts no stalls.
     */
    private var pausedByAudioFocus = false
    /**
     * Counts consecutive watchdog ticks in which the player was neither loading nor playing.
     */
    private var stalledChecks = 0
    private var bufferingStartedAt = 0L
    /**
     * The listening intent that every loop, listener and pending retry checks, so clearing it
     * winds them all down.
     */
    internal var requestedToPlay = false

    /**
     * Called only on user-initiated starts, because reconnects and service recovery call play with
     * fromServiceRecovery set.
     */
    var onPlaybackStarting: (() -> Unit)? = null
    var isActive: Boolean by mutableStateOf(false); private set
    var isPlaying: Boolean by mutableStateOf(false); private set
    var isLoading: Boolean by mutableStateOf(false); private set
    var status: String by mutableStateOf("Lista para transmitir"); private set
    var nowTitle: String by mutableStateOf(""); private set
    var nowArtist: String by mutableStateOf(""); private set
    var nowCoverUrl: String by mutableStateOf(""); private set
    /**
     * Read from beatMeter on every access; the meter is attached to the player's audio session
     * once the stream is prepared and released in stop.
     */
    val visualEnergy: Float get() = beatMeter.energy
    val visualSpectrum: List<Float> get() = beatMeter.spectrum
    val visualBeat: Int get() = beatMeter.beat

    private val audioFocus = DjAudioFocus(
        context = context,
        onLoss = { transientLoss ->
            // A stream still connecting counts too, so its prepared listener waits for focus.
            pausedByAudioFocus = transientLoss && (isPlaying || requestedToPlay)
            runCatching { if (mediaPlayer.isPlaying) mediaPlayer.pause() }
            isPlaying = false
            if (!transientLoss) {
                // A permanent loss drops the intent, which ends the metadata loop and watchdog at
                // their next check and turns any pending retry into a no-op.
                requestedToPlay = false
                AutoMixPlaybackService.stopIfIdle(context)
            } else {
                // On a transient loss the service stays up with playing set to false, showing the
                // last known track.
                AutoMixPlaybackService.start(context, nowTitle.ifBlank { "NOVA RADIO" }, "radio", nowArtist.ifBlank { "NOVA RADIO" }, nowCoverUrl, playing = false)
            }
            status = if (transientLoss) "Radio pausada por otra aplicación" else "Radio detenida por otra aplicación"
        },
        onGain = {
            // Focus back before the stream is prepared: the prepared listener starts it.
            if (!prepared) pausedByAudioFocus = false
            if (pausedByAudioFocus && prepared) {
                // Reached only when the stream was already prepared before the loss, so it can
                // start at once.
                pausedByAudioFocus = false
                runCatching {
                    mediaPlayer.start()
                    isPlaying = true
                    status = "Transmisión en vivo"
                    AutoMixPlaybackService.start(context, "NOVA RADIO · EN VIVO", "radio")
                }
            }
        },
        onDuck = { runCatching { mediaPlayer.setVolume(0.28f, 0.28f) } },
        onUnduck = { runCatching { mediaPlayer.setVolume(1f, 1f) } },
    )

    fun play(fromServiceRecovery: Boolean = false) {
        // A manual play replaces any pending retry, so two connections never run at once.
        retryJob?.cancel()
        // On refusal nothing changes, and because the retry was just cancelled, automatic
        // reconnection stops here.
        if (!audioFocus.request(true)) {
            status = "Otra aplicación está usando el audio"
            return
        }
        requestedToPlay = true
        // Both starters return early while their job is still active, so repeated retries never
        // stack loops.
        startMetadataPolling()
        startPlaybackWatchdog()
        if (!fromServiceRecovery) onPlaybackStarting?.invoke()
        prepared = false
        buffering = false
        bufferingStartedAt = 0L
        stalledChecks = 0
        pausedByAudioFocus = false
        isActive = true
        // isLoading stays true until the prepared callback, which keeps the watchdog from counting
        // stalls while the stream connects.
        isLoading = true
        isPlaying = false
        status = "Conectando con NOVA RADIO…"
        AutoMixPlaybackService.start(context, "NOVA RADIO · CONECTANDO", "radio")
        // Any exception from reset, setDataSource or prepareAsync is routed to a reconnect.
        runCatching {
            mediaPlayer.reset()
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build(),
            )
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
            mediaPlayer.setDataSource("https://stream.nova-radio.example/live.mp3")
            mediaPlayer.setOnPreparedListener { player ->
                if (!requestedToPlay) return@setOnPreparedListener
                prepared = true
                buffering = false
                bufferingStartedAt = 0L
                stalledChecks = 0
                // A successful prepare resets the backoff, so the next drop waits only 1.5 s
                // again.
                retryAttempt = 0
                isLoading = false
                beatMeter.attach(player.audioSessionId)
                // A transient focus loss while connecting leaves the start to onGain.
                if (pausedByAudioFocus) return@setOnPreparedListener
                player.start()
                isPlaying = true
                status = "Transmisión en vivo"
                AutoMixPlaybackService.start(context, "NOVA RADIO · EN VIVO", "radio")
            }
            mediaPlayer.setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                        buffering = true
                        bufferingStartedAt = SystemClock.elapsedRealtime()
                        isLoading = true
                        status = "Estabilizando la señal…"
                        true
                    }
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        buffering = false
                        bufferingStartedAt = 0L
                        stalledChecks = 0
                        isLoading = false
                        // A buffering end after a pause does not mark the player as playing again.
                        isPlaying = requestedToPlay && prepared
                        status = "Transmisión en vivo"
                        true
                    }
                    else -> false
                }
            }
            // For a live stream, reaching the end means the connection dropped.
            mediaPlayer.setOnCompletionListener { scheduleReconnect("La señal se interrumpió") }
            mediaPlayer.setOnErrorListener { _, _, _ ->
                scheduleReconnect("Recuperando la señal")
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and schedule a second reconnect.
                true
            }
            mediaPlayer.prepareAsync()
        }.onFailure {
            scheduleReconnect("No se pudo conectar")
        }
    }

    private fun scheduleReconnect(reason: String) {
        // After pause, stop or a permanent focus loss, errors and completions are ignored.
        if (!requestedToPlay) return
        prepared = false
        buffering = false
        bufferingStartedAt = 0L
        stalledChecks = 0
        isPlaying = false
        isActive = true
        isLoading = true
        retryJob?.cancel()
        // Linear backoff: 1.5 s per attempt, capped at 6 attempts / 12 s.
        retryAttempt = (retryAttempt + 1).coerceAtMost(6)
        // For example, the first retry waits 1500 ms, the third waits 4500 ms, and from the sixth
        // on the wait stays at 9000 ms.
        val delayMs = minOf(12_000L, retryAttempt * 1_500L)
        // The shown seconds are the whole seconds plus one, so 1500 ms reads as 2 s and 9000 ms
        // reads as 10 s.
        status = "$reason · reconectando en ${(delayMs / 1_000L) + 1L} s"
        AutoMixPlaybackService.start(context, "NOVA RADIO · RECONECTANDO", "radio")
        retryJob = scope.launch {
            delay(delayMs)
            // The intent is checked again because it may have been cleared during the delay.
            if (requestedToPlay) play(fromServiceRecovery = true)
        }
    }

    private fun startMetadataPolling() {
        if (metadataJob?.isActive == true) return
        metadataJob = scope.launch {
            while (requestedToPlay) {
                val json = withContext(Dispatchers.IO) {
                    runCatching {
                        // The timestamp query makes each request URL unique, so no cached status
                        // is reused.
                        val connection = (URL("$appServer/api/radio/status?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection)
                        try {
                            connection.requestMethod = "GET"
                            connection.connectTimeout = 7_000
                            connection.readTimeout = 7_000
                            connection.useCaches = false
                            // A non-2xx response yields null, and any exception becomes null
                            // through getOrNull; null skips the update and the loop polls again
                            // later.
                            if (connection.responseCode !in 200..299) null
                            else JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                        } finally {
                            connection.disconnect()
                        }
                    }.getOrNull()
                }
                json?.let {
                    val title = it.optString("title").ifBlank { it.optString("rawTitle") }
                    val artist = it.optString("artist")
                    // A blank title keeps the previous one, while a blank artist falls back to a
                    // fixed label.
                    if (title.isNotBlank()) nowTitle = title
                    nowArtist = artist.ifBlank { "NOVA RADIO" }
                    val normalizedTitle = normalizedVoiceText(title)
                    val normalizedArtist = normalizedVoiceText(artist)
                    val officialCover = it.optString("coverUrl")
                        .ifBlank { it.optString("artworkUrl") }
                        .ifBlank { it.optString("imageUrl") }
                    // Without a cover in the feed, borrow the artwork of a matching demo track.
                    nowCoverUrl = if (officialCover.isNotBlank()) officialCover else demoTracks.firstOrNull { track ->
                        val t = normalizedVoiceText(track.title)
                        // A demo track matches when the titles contain one another, or when its
                        // artist contains the feed's artist and its combined title and artist
                        // contain the feed's title; the first match wins.
                        val a = normalizedVoiceText(track.artist)
                        (normalizedTitle.isNotBlank() && (t.contains(normalizedTitle) || normalizedTitle.contains(t))) ||
                            (normalizedArtist.isNotBlank() && a.contains(normalizedArtist) && normalizedVoiceText("${track.title} ${track.artist}").contains(normalizedTitle))
                    }?.coverUrl.orEmpty()
                    // Pushes the refreshed metadata to the service on every successful poll, with
                    // the current playing state.
                    AutoMixPlaybackService.start(context, nowTitle, "radio", nowArtist, nowCoverUrl, isPlaying)
                }
                delay(9_000)
            }
        }
    }

    private fun startPlaybackWatchdog() {
        if (playbackWatchdogJob?.isActive == true) return
        playbackWatchdogJob = scope.launch {
            if (!requestedToPlay) return@launch
            // The first check comes 5 s after start, which gives the connection time before stalls
            // are judged.
            delay(5_000)
            while (requestedToPlay) {
                if (!pausedByAudioFocus) {
                    if (buffering) {
                        val stalledMs = SystemClock.elapsedRealtime() - bufferingStartedAt
                        // Ticks come every 5 s, so a buffering stall triggers a reconnect between
                        // 25 and 30 s after it began.
                        if (stalledMs >= 25_000L) {
                            scheduleReconnect("La señal tardó demasiado en estabilizarse")
                            // The watchdog ends here, and play relaunches it once the retry fires,
                            // since this job is no longer active by then.
                            return@launch
                        }
                    } else if (!isLoading) {
                        val stillPlaying = prepared && runCatching { mediaPlayer.isPlaying }.getOrDefault(false)
                        if (!stillPlaying) {
                            stalledChecks += 1
                            // Three ticks in a row mean about 15 s of silent non-playback before a
                            // reconnect.
                            if (stalledChecks >= 3) {
                                scheduleReconnect("La radio se pausó en segundo plano")
                                return@launch
                            }
                        } else {
                            stalledChecks = 0
                        }
                    }
                }
                delay(5_000)
            }
        }
    }

    fun resumeFromService() {
        // Acts only when nothing is playing, loading or wanted, so it never restarts a live
        // connection.
        if (!requestedToPlay && !isPlaying && !isLoading) {
            play(fromServiceRecovery = true)
        }
    }

    fun toggle() {
        // A stream that is still connecting or being reconnected has no prepared player, so the
        // tap starts a fresh connection.
        if (!isActive || !prepared) {
            play()
            return
        }
        runCatching {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                // Clearing the intent stops the metadata loop and watchdog at their next check,
                // and focus is given back.
                requestedToPlay = false
                isPlaying = false
                pausedByAudioFocus = false
                status = "Radio en pausa"
                audioFocus.abandon()
                AutoMixPlaybackService.start(context, nowTitle.ifBlank { "NOVA RADIO" }, "radio", nowArtist.ifBlank { "NOVA RADIO" }, nowCoverUrl, playing = false)
            } else if (!audioFocus.request(true)) {
                status = "Otra aplicación está usando el audio"
            } else {
                onPlaybackStarting?.invoke()
                requestedToPlay = true
                startMetadataPolling()
                startPlaybackWatchdog()
                // Resumes the already prepared player without preparing it again; exceptions are
                // swallowed by the runCatching.
                mediaPlayer.start()
                isPlaying = true
                status = "Transmisión en vivo"
                AutoMixPlaybackService.start(context, nowTitle.ifBlank { "NOVA RADIO" }, "radio", nowArtist.ifBlank { "Transmisión en vivo" }, nowCoverUrl)
            }
        }
    }

    fun stop(stopService: Boolean = true) {
        // The intent is cleared first, so any listener that fires during the reset below is
        // ignored.
        requestedToPlay = false
        retryJob?.cancel()
        retryJob = null
        metadataJob?.cancel()
        metadataJob = null
        playbackWatchdogJob?.cancel()
        playbackWatchdogJob = null
        // Reset returns the player to idle, so a prepare still in progress never reaches the
        // prepared listener.
        runCatching { mediaPlayer.reset() }
        beatMeter.release()
        prepared = false
        buffering = false
        bufferingStartedAt = 0L
        stalledChecks = 0
        pausedByAudioFocus = false
        isActive = false
        isLoading = false
        isPlaying = false
        status = "Lista para transmitir"
        audioFocus.abandon()
        // Callers can pass false to keep the playback service running.
        if (stopService) AutoMixPlaybackService.stopIfIdle(context)
    }

    fun release() {
        stop()
        // Once the scope is cancelled, any later launch on it is cancelled at once, so the
        // instance is not reused after this call.
        scope.cancel()
        runCatching { mediaPlayer.release() }
    }
}
