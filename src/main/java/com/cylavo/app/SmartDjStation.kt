/*
 * Runs a two-deck automatic DJ: two MediaPlayer decks take turns as the active deck (index active)
 * and the idle deck (1 - active), while a queue of Track entries supplies the current track and
 * the next one. Playback moves from start() through a preparation coroutine to loadCurrent and
 * prepareNext. monitorPlayback then polls the active deck and calls requestBeatAlignedCrossfade,
 * which leads to crossfade() and the crossfadeFade job. Completion, errors and announcements take
 * the hard-switch path through advanceWithoutFade instead. The flags transitioning, nextPrepared,
 * nextPreparing and preparedQueueIndex, together with the playbackGeneration counters that stop()
 * increments, coordinate these asynchronous steps. Mix settings are Compose state saved to
 * SharedPreferences, and an optional text-to-speech presenter speaks before a track once six
 * tracks have started since the last announcement.
 */
package com.cylavo.app

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class SmartDjStation(internal val context: Context) {
    /**
     * All coroutines here run on the main dispatcher under a SupervisorJob, so one failing child
     * does not cancel the monitor or the other jobs; release() cancels the whole scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val preferences: SharedPreferences = context.getSharedPreferences("dj_marcos_automix", Context.MODE_PRIVATE)
    /**
     * Read once, before init writes the key as true, so this is true only on the first
     * construction that finds the key missing; it forces the ELEGANT voice style and changes the
     * voice number shown by prepareAssistantVoices.
     */
    private val assistantVoiceDefaultMigrationPending = !preferences.getBoolean("assistant_voice_default_v528", false)
    internal val beatMeter = AudioBeatMeter()
    internal val incomingBeatMeter = AudioBeatMeter()

    /**
     * Deck slots are addressed only by active and 1 - active; stop() releases both players in
     * place.
     */
    internal var players = arrayOf(MediaPlayer(), MediaPlayer())
    internal var loudnessEnhancers = arrayOfNulls<LoudnessEnhancer?>(2)
    /**
     * Per-deck multiplier set by configureDeckGain and applied inside setDeckVolume, so every
     * volume change keeps the deck's normalization.
     */
    internal var deckAttenuation = floatArrayOf(1f, 1f)
    internal var active = 0
    /**
     * Set before any transition or announcement starts, and checked by the monitor, by completion
     * listeners and by the queue edits, so that a second switch never overlaps the first; stop(),
     * pauseForAudioFocus and the crossfade bail-outs clear it.
     */
    internal var transitioning = false
    private var monitor: Job? = null
    private var transitionJob: Job? = null
    /**
     * Scheduled mix point in milliseconds of wall-clock playback; null, as in FULL mode, turns off
     * the time-based trigger in monitorPlayback.
     */
    private var mixAfterMillis: Int? = null
    /**
     * Based on SystemClock.elapsedRealtime(); monitorPlayback measures wallElapsed from it, and
     * resumeAfterAudioFocus moves it forward by the length of a pause.
     */
    internal var currentTrackStartedAt = 0L
    /**
     * Audible end of the current track taken from outro analysis; while it is null,
     * monitorPlayback falls back to live quiet-tail detection.
     */
    private var currentAudibleEndMillis: Int? = null
    /**
     * Zero means the tail is not quiet; otherwise it holds the elapsedRealtime when quiet started.
     */
    private var tailQuietSince = 0L

    /**
     * The current track sits at queueIndex and the next one at queueIndex + 1. The shown queue
     * edits pop the current entry or rebuild the list and then set queueIndex back to 0.
     */
    internal var queue: MutableList<Track> = mutableListOf()
    internal var automaticSource: List<Track> = emptyList()
    internal var queueIndex = 0
    /**
     * Queue position loaded on the idle deck, or -1 when nothing is prepared; crossfade and
     * startNextWithoutFade use a prepared deck only when this equals queueIndex + 1.
     */
    internal var preparedQueueIndex = -1
    internal var nextPrepared = false
    internal var nextPreparing = false
    /**
     * Incremented by every prepareNext call and by stop(), and passed to prepareNextDeck so that
     * it can be compared with the current value.
     */
    internal var nextPreparationGeneration = 0
    /**
     * Both values are reset to 0 at the start of each prepareNext. A positive duration replaces
     * the computed one in plannedTransitionDuration, and the delay is clamped to the transition
     * length in crossfade.
     */
    internal var preparedTransitionDurationMillis = 0
    internal var preparedIncomingStartDelayMillis = 0
    internal var masterBpm = 0
    internal var transitionMillis = 8_000
    /**
     * Session set of selection keys that have played, seeded from the saved history in init; it
     * filters ensureUpcomingTrack and the fresh voice-request tracks.
     */
    private val playedTrackKeys = mutableSetOf<String>()
    internal var queuePreparationJob: Job? = null
    /**
     * Analysis caches keyed by selectionKey; this class only adds to them and replaces entries.
     */
    private val audioEntryAnalyses = mutableMapOf<String, AudioEntryAnalysis>()
    private val audioOutroAnalyses = mutableMapOf<String, AudioOutroAnalysis>()
    private var personalProfile = "guest"
    internal var genreBlockMode = false

    private var assistantSongsSinceAnnouncement = 0

    /**
     * Rotating index into the announcement phrase list, used modulo the list size so it can grow
     * without bounds.
     */
    private var assistantAnnouncementPhraseIndex = 0
    private var assistantVoiceOptions: List<Voice> = emptyList()
    internal var pausedByAudioFocus = false
    /**
     * Global multiplier inside setDeckVolume: 0.28 while another app's speech ducks the mix, 1
     * otherwise.
     */
    private var audioFocusVolume = 1f
    /**
     * Incremented by stop(); loadCurrent, prepareNext, start and playVoiceSource capture it for
     * their asynchronous work.
     */
    internal var playbackGeneration = 0

    private var audioFocusPausedAt = 0L

    /**
     * Callbacks, in order: pause (with the resume-when-available flag), resume, duck and restore.
     */
    internal val audioFocus = DjAudioFocus(
        context,
        { resumeWhenAvailable -> pauseForAudioFocus(resumeWhenAvailable) },
        { resumeAfterAudioFocus() },
        { duckForNavigation() },
        { restoreAfterNavigation() }
    )

    /**
     * Set when the next track must start from the beginning after an announcement, and cleared by
     * startNextWithoutFade, stop() and an aborted announcement.
     */
    internal var assistantFreshStartPending = false

    val selectedIds: SnapshotStateList<String> = mutableStateListOf<String>()
    val playedIds: SnapshotStateList<String> = mutableStateListOf<String>()
    var isPlaying by mutableStateOf(false)
        internal set
    var isPreparing by mutableStateOf(false)
        internal set
    var visualBpm by mutableStateOf(0)
        internal set
    var currentTitle by mutableStateOf("Listo para mezclar")
        internal set
    var nextTitle by mutableStateOf("Selecciona Iniciar DJ")
        internal set
    var currentPositionMillis by mutableStateOf(0)
        private set
    var currentDurationMillis by mutableStateOf(0)
        private set
    var status by mutableStateOf("Orden inteligente por género y BPM")
        internal set
    var transitionMode by mutableStateOf(preferences.getString("transition_mode", "16B") ?: "16B")
        private set
    var playDurationMode by mutableStateOf(preferences.getString("play_duration", "AUTO_SHORT") ?: "AUTO_SHORT")
        private set
    var transitionEffectMode by mutableStateOf(preferences.getString("effect", "FADE") ?: "FADE")
        private set
    var crossfaderFxEnabled by mutableStateOf(preferences.getBoolean("crossfader_fx", true))
        private set

    var beatMixEnabled by mutableStateOf(preferences.getBoolean("beat_mix", false))
        private set
    /**
     * A stored bar count is accepted only if it is one of 1, 2, 3, 4 or 8; a stored 5, for
     * example, becomes 4.
     */
    var beatBars by mutableStateOf(preferences.getInt("beat_bars", 4).takeIf { it in listOf(1, 2, 3, 4, 8) } ?: 4)
        private set
    var entryPointMode by mutableStateOf(preferences.getString("entry_point", "START") ?: "START")
        private set
    var trimSilenceEnabled by mutableStateOf(preferences.getBoolean("trim_leading_silence", true))
        private set
    var vocalAtTransitionEndEnabled by mutableStateOf(false)
        private set
    /**
     * The stored selector choice is read only after opening_mode_v525 has been written, which init
     * does, so the very first construction always starts with true.
     */
    var energyEntrySelectorEnabled by mutableStateOf(if (preferences.getBoolean("opening_mode_v525", false)) preferences.getBoolean("energy_entry_selector", true) else true)
        private set
    var flexibleEnergyMomentEnabled by mutableStateOf(false)
        private set
    var harmonicRandomEnabled by mutableStateOf(preferences.getBoolean("harmonic_random", false))
        private set
    var autoGainEnabled by mutableStateOf(false)
        private set
    var assistantInteractionEnabled by mutableStateOf(preferences.getBoolean("assistant_interaction", true))
        private set
    /**
     * Forced to ELEGANT during the pending migration, otherwise read from storage; init writes it
     * back either way.
     */
    var assistantVoiceStyle by mutableStateOf(if (assistantVoiceDefaultMigrationPending) "ELEGANT" else preferences.getString("assistant_voice_style", "ELEGANT") ?: "ELEGANT")
        private set
    var assistantVoiceDisplayName by mutableStateOf("Voz española del teléfono")
        private set
    val mixPreset: String = "BEAT MIX"

    private var assistantSpeaker: TextToSpeech? = null

    init {
        // These effects are mapped back to FADE
        if (transitionEffectMode in setOf("VOICE_ONLY", "VOCAL_BEAT", "ECHO", "BRAKE_ENTRY", "FADE_ECHO")) {
            transitionEffectMode = "FADE"
        }
        // The BEAT entry point is replaced by SMART
        if (entryPointMode == "BEAT") {
            entryPointMode = "SMART"
        }
        // Whatever was stored, these six settings take fixed values on every construction, and
        // saveMixSettings below persists those values.
        beatMixEnabled = false
        entryPointMode = "START"
        trimSilenceEnabled = true
        flexibleEnergyMomentEnabled = false
        vocalAtTransitionEndEnabled = false
        autoGainEnabled = false
        // Derives the scheduled mix point from the restored duration mode, for example AUTO_SHORT
        // gives 90 000 ms and FULL gives null.
        mixAfterMillis = playDurationMillis(playDurationMode)
        preferences.edit()
            .putBoolean("opening_mode_v525", true)
            .putBoolean("assistant_voice_default_v528", true)
            .putString("assistant_voice_style", assistantVoiceStyle)
            .apply()
        // Saved picks go both to the visible history and to the session skip set, so previously
        // played picks are treated as played from the start.
        val savedSelection = preferences.getStringSet("played_selection_ids", emptySet()).orEmpty()
        playedIds.addAll(savedSelection)
        playedTrackKeys.addAll(playedIds)
        saveMixSettings()
        // The engine initializes asynchronously, so voices and speech settings are applied only in
        // onAssistantSpeakerInit; until then the speaker methods that need a voice list have no
        // effect.
        assistantSpeaker = TextToSpeech(context) { onAssistantSpeakerInit(it) }
    }

    val currentTrack: Track? get() = queue.getOrNull(queueIndex)
    val nextTrack: Track? get() = queue.getOrNull(queueIndex + 1)

    fun usePersonalProfile(email: String) {
        personalProfile = email.ifBlank { "guest" }
    }

    val completeTrackMixEnabled: Boolean get() = playDurationMode == "FULL"

    /**
     * Returns 30 when either tempo is unknown; otherwise it compares b with a, half of a and
     * double a and keeps the smallest gap, so half- and double-time tracks count as close.
     * Example: a = 140, b = 72 gives options 140, 70 and 280, with gaps of 68, 2 and 208, so the
     * result is 2.
     */
    fun bpmDifferenceOrMax(a: Int, b: Int): Int {
        if (a <= 0 || b <= 0) return 30
        val options = listOf(a, a / 2, a * 2).filter { it > 0 }
        return options.minOf { abs(it - b) }
    }

    /**
     * Also tries the track's loop tempo and keeps the better match; with no loop tempo the
     * Int.MAX_VALUE placeholder makes the plain value win.
     */
    fun bpmDifferenceOrMax(track: Track, baseBpm: Int): Int {
        val plain = bpmDifferenceOrMax(track.bpm, baseBpm)
        val loop = track.loopBpm?.let { bpmDifferenceOrMax(it, baseBpm) } ?: Int.MAX_VALUE
        return minOf(plain, loop)
    }

    /**
     * Writes every mix setting plus the engine's current voice name in one asynchronous apply();
     * every setter that changes a persisted option calls it.
     */
    private fun saveMixSettings() {
        preferences.edit()
            .putString("transition_mode", transitionMode)
            .putString("play_duration", playDurationMode)
            .putString("effect", transitionEffectMode)
            .putBoolean("crossfader_fx", crossfaderFxEnabled)
            .putBoolean("beat_mix", beatMixEnabled)
            .putInt("beat_bars", beatBars)
            .putString("entry_point", entryPointMode)
            .putBoolean("trim_leading_silence", trimSilenceEnabled)
            .putBoolean("vocal_at_transition_end", vocalAtTransitionEndEnabled)
            .putBoolean("energy_entry_selector", energyEntrySelectorEnabled)
            .putBoolean("opening_mode_v525", true)
            .putBoolean("flexible_energy_moment", flexibleEnergyMomentEnabled)
            .putBoolean("harmonic_random", harmonicRandomEnabled)
            .putBoolean("auto_gain", autoGainEnabled)
            .putBoolean("assistant_interaction", assistantInteractionEnabled)
            .putString("assistant_voice_style", assistantVoiceStyle)
            .putString("assistant_voice_name", assistantSpeaker?.voice?.name.orEmpty())
            .apply()
    }

    fun setAssistantDraftVoiceStyle(value: String) = Unit

    fun saveAssistantOptions() {
        saveMixSettings()
    }

    val waveEnergy: Float get() = beatMeter.energy
    val waveBass: Float get() = beatMeter.bass
    val waveBeat: Int get() = beatMeter.beat
    val waveSpectrum: List<Float> get() = beatMeter.spectrum

    // Initialization callback of the assistant speaker.
    private fun onAssistantSpeakerInit(result: Int) {
        // Only a successful engine start sets the es-US language, speech attributes with
        // navigation-guidance usage and the voice list; on failure the default display name stays
        // in place.
        if (result == TextToSpeech.SUCCESS) {
            assistantSpeaker?.setLanguage(Locale.forLanguageTag("es-US"))
            assistantSpeaker?.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .build()
            )
            prepareAssistantVoices()
        }
    }

    private fun prepareAssistantVoices() {
        val speaker = assistantSpeaker ?: return
        val savedName = preferences.getString("assistant_voice_name", "").orEmpty()
        val currentName = speaker.voice?.name.orEmpty()
        // Keeps only Spanish-language voices, ordered with the saved voice first, then the
        // engine's current voice, then voices that need no network, then higher quality, so the
        // stored choice is found at the front.
        assistantVoiceOptions = speaker.voices.orEmpty()
            .filter { it.locale.language.equals("es", ignoreCase = true) }
            .sortedWith(
                compareByDescending<Voice> { it.name == savedName }
                    .thenByDescending { it.name == currentName }
                    .thenBy { it.isNetworkConnectionRequired }
                    .thenByDescending { it.quality }
            )
        // Picks the saved voice, otherwise the thirteenth voice in that order, otherwise the
        // first; with five voices and no saved match, getOrNull(12) is null and the first voice is
        // used.
        val selected = assistantVoiceOptions.firstOrNull { it.name == savedName }
            ?: assistantVoiceOptions.getOrNull(12)
            ?: assistantVoiceOptions.firstOrNull()
        if (selected != null) {
            // The engine may reject a voice; that failure is ignored and the display below still
            // names the selected voice.
            runCatching { speaker.voice = selected }
        }

        val actualVoiceNumber = selected?.let { assistantVoiceOptions.indexOf(it) + 1 } ?: 0
        // With a saved name during the pending migration, the label shows 13, or the list size if
        // that is smaller; with a saved name otherwise, it shows the stored number when that lies
        // in 1..size; without a saved name it shows the real 1-based position.
        val displayedVoiceNumber = when {
            // A pending default migration shows the new default position.
            assistantVoiceDefaultMigrationPending && savedName.isNotBlank() ->
                13.coerceAtMost(assistantVoiceOptions.size)
            savedName.isNotBlank() ->
                preferences.getInt("assistant_voice_number", actualVoiceNumber)
                    .takeIf { it in 1..assistantVoiceOptions.size } ?: actualVoiceNumber
            else -> actualVoiceNumber
        }
        assistantVoiceDisplayName = selected?.let { voice ->
            val country = voice.locale.country.ifBlank { "Latino" }
            "Español $country · $displayedVoiceNumber/${assistantVoiceOptions.size}"
        } ?: "Voz española del teléfono"

        // Persists the chosen voice and its shown number so that the next construction finds the
        // same voice first in the sort.
        if (selected != null) {
            preferences.edit()
                .putString("assistant_voice_name", selected.name)
                .putInt("assistant_voice_number", displayedVoiceNumber)
                .apply()
        }
        applyAssistantVoiceProfile()
    }

    private fun applyAssistantVoiceProfile() {
        val speaker = assistantSpeaker ?: return
        // Speech rate and pitch per style; any style other than ENERGETIC or ELEGANT gets the warm
        // profile.
        val (rate, pitch) = when (assistantVoiceStyle) {
            "ENERGETIC" -> 0.99f to 1.07f
            "ELEGANT" -> 0.89f to 1.02f
            else -> 0.94f to 1.05f
        }
        speaker.setSpeechRate(rate)
        speaker.setPitch(pitch)
    }

    fun assistantVoiceStyleLabel(): String = when (assistantVoiceStyle) {
        "ENERGETIC" -> "Presentadora energética"
        "ELEGANT" -> "Presentadora elegante"
        else -> "Presentadora cálida"
    }

    fun chooseAssistantVoiceStyle(style: String) {
        // Unknown style strings are stored as WARM, so the persisted style is always one of the
        // three labelled styles.
        assistantVoiceStyle = if (style in setOf("WARM", "ENERGETIC", "ELEGANT")) style else "WARM"
        applyAssistantVoiceProfile()
        saveMixSettings()
        status = "Voz del asistente · ${assistantVoiceStyleLabel()}"
    }

    fun toggleAssistantInteraction() {
        assistantInteractionEnabled = !assistantInteractionEnabled
        // Resets the announcement counter and cuts off any speech in progress, so turning the
        // assistant back on starts a fresh count of six tracks.
        assistantSongsSinceAnnouncement = 0
        runCatching { assistantSpeaker?.stop() }
        saveMixSettings()
        status = if (assistantInteractionEnabled) {
            "Interacción activada · la presentadora hablará cada seis canciones"
        } else {
            "Solo música · el asistente no interrumpirá la mezcla"
        }
    }

    fun cycleAssistantSystemVoice() {
        val speaker = assistantSpeaker ?: return
        if (assistantVoiceOptions.isEmpty()) {
            prepareAssistantVoices()
            if (assistantVoiceOptions.isEmpty()) {
                status = "Instala una voz española en los ajustes de texto a voz del teléfono"
                return
            }
        }
        // If the engine's current voice is not in the list, indexOfFirst returns -1 and the cycle
        // starts at the first voice; mod wraps at the end, so with three voices index 2 moves to
        // index 0.
        val currentIndex = assistantVoiceOptions.indexOfFirst { it.name == speaker.voice?.name }
        val next = assistantVoiceOptions[(currentIndex + 1).mod(assistantVoiceOptions.size)]
        runCatching { speaker.voice = next }
        val voiceNumber = assistantVoiceOptions.indexOf(next) + 1
        val country = next.locale.country.ifBlank { "Latino" }
        assistantVoiceDisplayName = "Español $country · $voiceNumber/${assistantVoiceOptions.size}"
        // Saves the shown position before saveMixSettings stores the new voice name, keeping label
        // and voice in step on the next launch.
        preferences.edit().putInt("assistant_voice_number", voiceNumber).apply()
        applyAssistantVoiceProfile()
        saveMixSettings()
        previewAssistantVoice()
    }

    fun previewAssistantVoice() {
        val speaker = assistantSpeaker ?: return
        applyAssistantVoiceProfile()
        val sample = when (assistantVoiceStyle) {
            "ENERGETIC" -> "La energía está subiendo. Nova Beat te invita a disfrutar el próximo tema."
            "ELEGANT" -> "Seguimos acompañando tu momento con una selección especial de Nova Beat."
            else -> "Ahora te invito a escuchar una canción especial. Espero que te guste."
        }
        runCatching {
            // QUEUE_FLUSH replaces anything the engine is speaking, so repeated taps play only the
            // latest sample.
            speaker.speak(
                sample,
                TextToSpeech.QUEUE_FLUSH,
                null,
                "dj_assistant_voice_preview"
            )
        }
    }

    /**
     * Minutes per mode in milliseconds; AUTO_SHORT uses the same 90 s as 1_5M, and FULL or any
     * unknown mode gives null, which turns off the timed mix.
     */
    private fun playDurationMillis(mode: String): Int? =
        when (mode) {
            "1M" -> 60_000
            "1_5M", "AUTO_SHORT" -> 90_000
            "2M" -> 120_000
            "2_5M" -> 150_000
            "3M" -> 180_000
            else -> null
        }

    /**
     * Only the AUTO_SHORT, 1_5M and 2M modes outside FULL take the instrumental paths in
     * calculatedIncomingStartDelay and calculatedPreparedTransitionDuration.
     */
    private fun usesInstrumentalShortMix(): Boolean =
        !completeTrackMixEnabled &&
            playDurationMode in setOf("AUTO_SHORT", "1_5M", "2M")

    fun saveCurrentAsDefault() {
        saveMixSettings()
        status = "Ajustes guardados como predeterminados"
    }

    fun restoreRecommendedDefaults() {
        transitionMode = "16B"
        playDurationMode = "AUTO_SHORT"
        transitionEffectMode = "FADE"
        crossfaderFxEnabled = true
        beatMixEnabled = false
        beatBars = 4
        entryPointMode = "START"
        trimSilenceEnabled = true
        vocalAtTransitionEndEnabled = false
        energyEntrySelectorEnabled = true
        flexibleEnergyMomentEnabled = false
        harmonicRandomEnabled = false
        autoGainEnabled = false
        assistantVoiceStyle = "ELEGANT"
        prepareAssistantVoices()
        // Recomputes the timing that depends on the mode after the reset; transitionMillis uses
        // the current master tempo, so 16B at 128 BPM gives 7 500 ms.
        mixAfterMillis = playDurationMillis(playDurationMode)
        transitionMillis = calculatedTransitionMillis(masterBpm)
        saveMixSettings()
        status = "Predeterminado restaurado · mezcla suave inteligente de 1:00 a 2:00"
    }

    internal fun configuredPlayer(): MediaPlayer =
        MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
        }

    internal fun configureDeckGain(deck: Int, track: Track) {
        // Releases the deck's previous enhancer before attaching a new one, so each deck holds at
        // most one.
        runCatching { loudnessEnhancers[deck]?.release() }
        loudnessEnhancers[deck] = null

        // The track's normalization gain applies only with auto gain on, clamped to -12..6 dB;
        // otherwise the deck gets 0 dB.
        val gainDb = if (autoGainEnabled) {
            track.normalizationGainDb.coerceIn(-12f, 6f)
        } else {
            0f
        }

        deckAttenuation[deck] = normalizationAttenuation(gainDb)
        loudnessEnhancers[deck] = attachLoudnessGain(players[deck], gainDb)
    }

    internal fun setDeckVolume(deck: Int, volume: Float) {
        val deckVolume = volume.coerceIn(0f, 1f)
        // Final volume = requested volume clamped to 0..1, times the deck attenuation, times the
        // focus multiplier; for example 1 × 0.8 × 0.28 = 0.224. Errors from a reset or released
        // player are ignored.
        val mixedVolume = (deckVolume * deckAttenuation[deck] * audioFocusVolume)
            .coerceIn(0f, 1f)
        runCatching { players[deck].setVolume(mixedVolume, mixedVolume) }
    }

    // Lowers the overall level while a navigation prompt speaks; a running
    // transition keeps both decks audible.
    internal fun duckForNavigation() {
        audioFocusVolume = 0.28f
        setDeckVolume(active, 1f)
        if (!transitioning) {
            setDeckVolume(1 - active, 0f)
        }
        status = "Maps hablando · mezcla continúa con volumen reducido"
    }

    internal fun restoreAfterNavigation() {
        // The active deck goes back to full level even mid-transition; the idle deck is silenced
        // only when no transition is running.
        audioFocusVolume = 1f
        setDeckVolume(active, 1f)
        if (!transitioning) {
            setDeckVolume(1 - active, 0f)
        }
        status = "AutoMix continúa · volumen normal"
    }

    fun toggleAutoGain() {
        autoGainEnabled = !autoGainEnabled
        saveMixSettings()
        // Applies the new gain right away to whatever is loaded: the current deck at full volume
        // and the prepared next deck kept silent.
        queue.getOrNull(queueIndex)?.let { track ->
            configureDeckGain(active, track)
            setDeckVolume(active, 1f)
        }
        queue.getOrNull(queueIndex + 1)?.let { track ->
            configureDeckGain(1 - active, track)
            setDeckVolume(1 - active, 0f)
        }
        status = if (autoGainEnabled) {
            "Autoganancia profesional activa · objetivo −12 LUFS"
        } else {
            "Autoganancia desactivada"
        }
    }

    private fun isAutoMixTrack(track: Track): Boolean =
        track.category.equals("Música", ignoreCase = true) ||
            track.category.equals("Extended DJs", ignoreCase = true) ||
            track.category.equals("Mixes", ignoreCase = true)
    fun start(tracks: List<Track>, allTracks: List<Track> = tracks, useGenreBlocks: Boolean = false) {
        // Cancels pending queue preparation and stops the old playback first; stop() increments
        // playbackGeneration, so the value captured below belongs to this run only.
        queuePreparationJob?.cancel()
        stop()
        genreBlockMode = useGenreBlocks
        assistantSongsSinceAnnouncement = 0
        assistantAnnouncementPhraseIndex = 0

        val eligiblePlayable = tracks.filter(::isAutoMixTrack)
        val eligibleCatalog = allTracks.filter(::isAutoMixTrack)

        // An empty eligible list is still accepted when the user has picks, because startPlayback
        // receives the selection snapshot.
        if (eligiblePlayable.isEmpty() && selectedIds.isEmpty()) {
            status = "No hay música publicada para mezclar"
            return
        }

        val generation = playbackGeneration
        // A copy of the selection is taken so that changes made while preparing do not alter this
        // run's queue.
        val currentSelectedIds = selectedIds.toList()
        isPreparing = true
        status = "Preparando la selección sin bloquear la pantalla…"
        queuePreparationJob = scope.launch {
            startPlayback(
                generation = generation,
                completeCatalog = eligibleCatalog,
                selectedSnapshot = currentSelectedIds,
                useGenreBlocks = useGenreBlocks,
                playable = eligiblePlayable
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
        val eligibleTracks = tracks.filter(::isAutoMixTrack)
        val requested = PersonalDjMemory.alternateVoiceTracks(
            context,
            personalProfile,
            label,
            eligibleTracks,
            useGenreBlocks
        )
        // Prefers requested tracks not yet played this session; if every one has played, the whole
        // request is reused rather than failing.
        val fresh = requested.filterNot { selectionKey(it) in playedTrackKeys }
        val actualRequest = if (fresh.isNotEmpty()) fresh else requested
        if (actualRequest.isEmpty()) {
            status = "Asistente DJ · no encontré música de $label"
            return
        }
        // A linked set keeps the request order while dropping duplicate keys.
        val requestedKeys = actualRequest.mapTo(linkedSetOf(), ::selectionKey)
        // When idle, the request replaces the selection and starts a full new session; while
        // playing, the running queue is reworked in prepareVoiceQueue without bumping
        // playbackGeneration.
        if (!isPlaying) {
            selectedIds.clear()
            selectedIds.addAll(actualRequest.map(::selectionKey))
            start(actualRequest, allTracks, useGenreBlocks)
            return
        }

        queuePreparationJob?.cancel()
        val generation = playbackGeneration
        status = "Asistente DJ · preparando todos los temas de $label…"
        queuePreparationJob = scope.launch {
            prepareVoiceQueue(generation, useGenreBlocks, label, requestedKeys, actualRequest)
        }
    }

    fun toggleSelection(track: Track) {
        val key = selectionKey(track)

        // Deselecting removes the track from the live queue only while playing; outside playback
        // only the selection changes.
        if (selectedIds.contains(key)) {
            selectedIds.remove(key)
            if (isPlaying) removeFromLiveQueue(key)
        } else {
            // Captured before adding: the first pick into an empty selection tells addToLiveQueue
            // to drop the automatic remainder of the queue.
            val wasEmptySelection = selectedIds.isEmpty()
            // Picking a track from the played history takes it out of the history and saves the
            // change, so it can be picked and played again.
            if (key in playedIds) {
                playedIds.remove(key)
                savePlayedHistory()
            }
            selectedIds.add(key)
            if (isPlaying) addToLiveQueue(track, wasEmptySelection)
        }
    }

    private fun addToLiveQueue(track: Track, replaceAutomaticRemainder: Boolean) {
        // Nothing to rebuild without a current track.
        val current = queue.getOrNull(queueIndex) ?: return
        if (selectionKey(track) == selectionKey(current)) {
            status = "Ese tema ya está sonando"
            return
        }

        // During a transition the new song is only appended to the end of the queue.
        if (transitioning) {
            val alreadyQueued = queue.any { selectionKey(it) == selectionKey(track) }
            if (!alreadyQueued) queue.add(track)
            status = "Añadida a la cola: ${track.title}"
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
        // The queue is rebuilt with the current track at position 0. Example: [A, B(picked),
        // C(auto), D(picked)] with A playing and a later pick E gives [A, B, D, E], and the status
        // reports E as number 3.
        queue = (listOf(current) + remainingSelections + track).toMutableList()
        queueIndex = 0
        // The idle deck may hold a track that is no longer next, so it is discarded and prepared
        // again.
        refreshPreparedTrack()
        status = "Cola actualizada · ${track.title} será la número ${queue.size - 1}"
    }

    private fun removeFromLiveQueue(key: String) {
        // Ignored during a transition; the caller has already removed the key from the selection,
        // so only the live queue keeps the track.
        if (transitioning) return
        val current = queue.getOrNull(queueIndex) ?: return
        val remainingSelections = queue.drop(queueIndex + 1).filterNot { selectionKey(it) == key }
        queue = (listOf(current) + remainingSelections).toMutableList()
        queueIndex = 0
        refreshPreparedTrack()
        status = "Tema retirado de la cola"
    }

    fun refreshPreparedTrack() {
        // All prepared flags are cleared before prepareNext, because prepareNext returns at once
        // while nextPreparing is true.
        nextPrepared = false
        nextPreparing = false
        preparedQueueIndex = -1
        runCatching { players[1 - active].reset() }
        nextTitle = queue.getOrNull(1)?.title ?: "Selecciona otra canción"
        prepareNext()
    }

    /**
     * Tops up the live queue from the automatic source when no upcoming entry is left, using
     * the first track that was neither played nor queued. Returns whether an upcoming track exists.
     */
    fun ensureUpcomingTrack(): Boolean {
        // Example: queue [A] with automaticSource [A, B, C] where B has played: A is already
        // queued and B was played, so C is appended and the method returns true.
        if (queueIndex + 1 < queue.size) return true
        val queuedKeys = queue.mapTo(mutableSetOf(), ::selectionKey)
        val replacement = automaticSource.firstOrNull { candidate ->
            selectionKey(candidate) !in playedTrackKeys && selectionKey(candidate) !in queuedKeys
        }
        if (replacement != null) queue.add(replacement)
        return queueIndex + 1 < queue.size
    }

    /** Records a starting song and moves a manual pick from pending selections to the played history. */
    fun markTrackStarted(track: Track) {
        val key = selectionKey(track)
        // Marks the track as played for the session and counts it toward the six-song announcement
        // threshold.
        playedTrackKeys += key
        PersonalDjMemory.recordPlay(context, personalProfile, track)
        assistantSongsSinceAnnouncement++
        if (selectedIds.contains(key)) {
            selectedIds.remove(key)
            if (key !in playedIds) {
                playedIds.add(key)
                savePlayedHistory()
            }
        }
    }

    private fun savePlayedHistory() {
        // Stores a copy of the set, since SharedPreferences should not receive a set that is
        // changed later.
        preferences.edit().putStringSet("played_selection_ids", playedIds.toSet()).apply()
    }

    /** Clears the stored history of played selections. */
    fun resetPlayedHistory() {
        // Only the stored history and its visible list are cleared; playedTrackKeys keeps this
        // session's keys.
        playedIds.clear()
        preferences.edit().remove("played_selection_ids").apply()
        status = "Historial reiniciado · puedes volver a marcar esos temas"
    }

    private fun finishQueue() {
        // stop() sets its own idle texts, and the status and next title are then overwritten with
        // the end-of-folder message.
        stop()
        status = "La carpeta terminó · elige otra carpeta o nuevos temas"
        nextTitle = "No quedan canciones pendientes"
    }

    fun selectAll(tracks: List<Track>) {
        selectedIds.clear()
        // The selection keeps only Música and Mixes tracks.
        selectedIds.addAll(
            tracks.filter {
                it.category.equals("Música", true) || it.category.equals("Mixes", true)
            }.map(::selectionKey)
        )
        // While playing, the live queue is rebuilt from every given track except the current one,
        // without the category filter used for the selection.
        if (isPlaying) {
            val current = queue.getOrNull(queueIndex)
            if (current != null) {
                val rest = tracks.filter { selectionKey(it) != selectionKey(current) }
                queue = (listOf(current) + rest).toMutableList()
                queueIndex = 0
                refreshPreparedTrack()
            }
        }
    }

    fun clearSelection() {
        // Only the selection is cleared; the live queue is left as it is.
        selectedIds.clear()
        status =
            if (isPlaying) "La cola actual continuará; elige temas para cambiar lo siguiente"
            else "Sin selección: el DJ reproducirá la carpeta completa"
    }
    /**
     * Recomputes the length from masterBpm; for example 8B at 120 BPM gives 8 × 500 = 4 000 ms.
     */
    fun chooseTransitionMode(mode: String) { transitionMode = mode; transitionMillis = calculatedTransitionMillis(masterBpm); saveMixSettings(); status = "Transición ${transitionModeLabel()} · ${transitionMillis / 1000f}s" }
    fun choosePlayDuration(mode: String) {
        // Captured before the change, so that leaving FULL can reapply the short-mix profile.
        val wasComplete = completeTrackMixEnabled
        playDurationMode = mode
        mixAfterMillis = playDurationMillis(mode)
        // FULL forces a clean start, trimmed silence and a plain fade; switching from FULL to a
        // timed mode applies the short-mix defaults; other changes alter only the duration.
        if (mode == "FULL") {
            entryPointMode = "START"
            trimSilenceEnabled = true
            crossfaderFxEnabled = true
            transitionEffectMode = "FADE"
        } else if (wasComplete) {
            applyShortMixDefaultProfile(mode)
        }
        saveMixSettings()
        status =
            if (mode == "FULL") "Canción completa · inicio real, salida final y fundido sincronizado"
            else "Cambio de canción: ${playDurationLabel()}"
    }

    fun toggleCompleteTrackMix() {
        // Turning FULL off resets to the AUTO_SHORT profile. Turning it on clears the timed mix
        // point, which leaves the natural end, the analyzed outro and the quiet tail as the only
        // automatic triggers.
        if (completeTrackMixEnabled) {
            applyShortMixDefaultProfile()
            status = "Predeterminado activo · salida inteligente entre 1:30 y 2:00"
        } else {
            playDurationMode = "FULL"
            mixAfterMillis = null
            entryPointMode = "START"
            trimSilenceEnabled = true
            crossfaderFxEnabled = true
            transitionEffectMode = "FADE"
            beatMixEnabled = false
            status = "Canciones completas activas · inicio limpio, final real y fundido suave"
        }
        saveMixSettings()
    }

    /**
     * Resets every mix option that FULL mode or user toggles may have changed, and recomputes
     * mixAfterMillis for the chosen duration mode.
     */
    private fun applyShortMixDefaultProfile(durationMode: String = "AUTO_SHORT") {
        playDurationMode = durationMode
        mixAfterMillis = playDurationMillis(durationMode)
        autoGainEnabled = false
        beatMixEnabled = false
        entryPointMode = "START"
        trimSilenceEnabled = true
        vocalAtTransitionEndEnabled = false
        energyEntrySelectorEnabled = true
        flexibleEnergyMomentEnabled = false
        crossfaderFxEnabled = true
        transitionEffectMode = "FADE"
    }

    fun chooseTransitionEffect(mode: String) {
        transitionEffectMode = mode
        saveMixSettings()
        status = "Efecto ${transitionEffectLabel(mode)} activado"
    }

    fun toggleCrossfaderFx() {
        crossfaderFxEnabled = !crossfaderFxEnabled
        saveMixSettings()
        status = if (crossfaderFxEnabled) "Crossfader FX activado" else "Crossfader FX desactivado · fundido limpio"
    }

    fun toggleBeatMix() {
        beatMixEnabled = !beatMixEnabled
        saveMixSettings()
        status = if (beatMixEnabled) "Mezcla de tiempo activada" else "Mezcla libre activada"
    }

    fun changeBeatBars(direction: Int) {
        // Cycles through the bar counts with wrap-around; an unknown value counts as index 0.
        // Example: 8 bars and +1 gives (4 + 1) mod 5 = 0, that is 1 bar, which maps to mode 4B
        // (four beats to a bar).
        val values = listOf(1, 2, 3, 4, 8)
        val current = values.indexOf(beatBars).coerceAtLeast(0)
        beatBars = values[(current + direction).mod(values.size)]
        chooseTransitionMode(mode = when (beatBars) { 1 -> "4B"; 2 -> "8B"; 3 -> "12B"; 4 -> "16B"; else -> "32B" })
        saveMixSettings()
        status = "Transición ajustada · ${transitionTimingLabel()}"
    }

    fun transitionTimingLabel(): String {
        val bars = "$beatBars ${if (beatBars == 1) "compás" else "compases"}"
        // Reports the effective duration, not transitionMillis: with the FADE effect the floor in
        // activeTransitionDuration applies, so 1 bar at 128 BPM (1 875 ms) shows as "1 compás · 6
        // s".
        val seconds = activeTransitionDuration() / 1000f
        val duration = if (seconds % 1f == 0f) "${seconds.toInt()}" else "%.1f".format(Locale.US, seconds)
        return "$bars · $duration s"
    }

    fun chooseEntryPoint(mode: String) {
        // BEAT is kept as an alias of SMART, and every other value becomes START.
        entryPointMode = if (mode == "SMART" || mode == "BEAT") "SMART" else "START"
        saveMixSettings()
        status =
            if (entryPointMode == "START") {
                if (trimSilenceEnabled) "Entrada desde la primera voz útil del tema" else "Entrada fijada al inicio exacto · 0:00"
            } else "Mezcla inteligente · buscando la mejor entrada y salida"
    }

    fun toggleStartEntry() = chooseEntryPoint(if (entryPointMode == "START") "SMART" else "START")
    fun toggleSmartMixPoints() = chooseEntryPoint(if (entryPointMode == "SMART") "START" else "SMART")

    fun toggleTrimSilence() {
        trimSilenceEnabled = !trimSilenceEnabled
        saveMixSettings()
        status = if (trimSilenceEnabled) "Silencio inicial eliminado · empieza con el primer sonido" else "Silencio inicial respetado"
    }

    fun toggleVocalAtTransitionEnd() {
        vocalAtTransitionEndEnabled = !vocalAtTransitionEndEnabled
        saveMixSettings()
        status = if (vocalAtTransitionEndEnabled) "La voz entrante aparecerá un beat después de la transición" else "Entrada vocal automática desactivada"
    }

    fun toggleEnergyEntrySelector() {
        energyEntrySelectorEnabled = !energyEntrySelectorEnabled
        saveMixSettings()
        status =
            if (energyEntrySelectorEnabled) "Entrada rítmica opcional · busca un golpe solamente en la introducción"
            else "Inicio del tema · el siguiente comienza desde su primer sonido real"
    }

    fun toggleFlexibleEnergyMoment() {
        flexibleEnergyMomentEnabled = !flexibleEnergyMomentEnabled
        saveMixSettings()
        status = if (flexibleEnergyMomentEnabled) "Momento energético flexible · el tiempo elegido inicia la búsqueda" else "Momento energético flexible desactivado"
    }

    fun toggleHarmonicRandom() {
        harmonicRandomEnabled = !harmonicRandomEnabled
        saveMixSettings()
        status =
            if (harmonicRandomEnabled) "Orden armónico aleatorio · variedad cuidando BPM y tonalidad"
            else "Orden inteligente progresivo activado"
    }

    private suspend fun audioEntryAnalysis(track: Track, detectVocal: Boolean): AudioEntryAnalysis {
        val key = selectionKey(track)
        val cached = audioEntryAnalyses[key]
        // A cached result is reused unless vocal detection is requested and the cached scan did
        // not include it; in that case the track is analyzed again and the cache entry replaced.
        if (cached != null && (!detectVocal || cached.vocalScanned)) return cached
        // Extended DJ tracks get a 32 s opening window, all others 8 s; calculatedEntryOffset uses
        // the same windows.
        val openingWindowMillis = if (track.category.equals("Extended DJs", ignoreCase = true)) 32_000 else 8_000
        return context.analyzeAudioEntry(track.streamUrl, detectVocal, openingWindowMillis).also {
            audioEntryAnalyses[key] = it
        }
    }

    private suspend fun audioOutroAnalysis(track: Track): AudioOutroAnalysis {
        val key = selectionKey(track)
        // Each track's outro is analyzed once per station lifetime and then served from the cache.
        return audioOutroAnalyses[key]
            ?: context.analyzeAudioOutro(track.streamUrl).also { audioOutroAnalyses[key] = it }
    }

    internal fun prepareCurrentOutro(track: Track) {
        val mixedKey = selectionKey(track)
        // A cached end point applies at once; otherwise the end stays null until analysis
        // finishes, and the quiet-tail timer restarts for the new track.
        currentAudibleEndMillis = audioOutroAnalyses[mixedKey]?.audibleEndMillis
        tailQuietSince = 0L
        scope.launch {
            val analysis = audioOutroAnalysis(track)
            // The result is applied only if the same track is still current, so a late analysis
            // cannot set another track's end point.
            if (queue.getOrNull(queueIndex)?.let(::selectionKey) == mixedKey) {
                currentAudibleEndMillis = analysis.audibleEndMillis
            }
        }
    }

    internal suspend fun calculatedEntryOffset(track: Track, alignVocalForTransition: Boolean): Int {
        // FULL mode always enters at the first audible sound, whatever the entry options say.
        if (completeTrackMixEnabled) return audioEntryAnalysis(track, false).audibleStartMillis.coerceAtLeast(0)
        if (!energyEntrySelectorEnabled) {
            if (!trimSilenceEnabled) return 0
            val silenceEnd = audioEntryAnalysis(track, false).audibleStartMillis.coerceAtLeast(0)
            // Start 400 ms before the first sound when it lies within the first 8 s.
            return if (silenceEnd in 1..8_000) (silenceEnd - 400).coerceAtLeast(0) else 0
        }
        // With the energy selector on, the search runs only when silence trimming is also on;
        // otherwise the track enters at 0.
        if (!trimSilenceEnabled) return 0
        val analysis = audioEntryAnalysis(track, true)
        val firstSound = analysis.audibleStartMillis.coerceAtLeast(0)
        val isExtended = track.category.equals("Extended DJs", ignoreCase = true)
        val openingWindow = if (isExtended) 32_000 else 8_000
        val cleanStartPreroll = 700
        // firstSound is at least 0, so this end is simply the opening window.
        val searchEnd = min(firstSound + openingWindow, openingWindow)
        val vocalStart = analysis.vocalStartMillis
        val beatMillis = if (track.bpm > 0) 60_000 / track.bpm else 500
        val requiredInstrumentalLead = (if (isExtended) 8 else 1) * beatMillis
        // The instrumental cue is used only inside the opening and with enough lead before the vocal.
        val energyStart = (analysis.instrumentalStartMillis ?: analysis.instrumentalPeakMillis)
            ?.takeIf { it in firstSound..searchEnd && (vocalStart == null || it + requiredInstrumentalLead <= vocalStart) }
        if (energyStart != null) return energyStart
        return if (firstSound in 1..openingWindow) {
            (firstSound - cleanStartPreroll).coerceAtLeast(0)
        } else {
            0
        }
    }


    internal suspend fun calculatedIncomingStartDelay(
        track: Track,
        startOffset: Int,
    ): Int {
        // Returns the delay in milliseconds before the incoming deck starts inside a transition;
        // crossfade clamps it to 0..transition length.
        if (!vocalAtTransitionEndEnabled && !usesInstrumentalShortMix()) return 0
        val analysis = audioEntryAnalysis(track, detectVocal = true)
        val audibleStart = analysis.audibleStartMillis.coerceAtLeast(0)
        val targetBpm = masterBpm.takeIf { it > 0 } ?: track.bpm
        val activeBpm = equivalentBpmForMatch(track.bpm, targetBpm)
        val tempoRatio =
            if (targetBpm > 0 && activeBpm > 0f) targetBpm / activeBpm else 1f
        // Offsets are scaled by the tempo ratio only when beat mixing is on and the ratio is
        // within ±6 %, matching the speed crossfade may apply.
        val tempoSafeRatio = if (beatMixEnabled && tempoRatio in 0.94f..1.06f) tempoRatio else 1f
        val beatMs = if (targetBpm > 0) 60_000f / targetBpm.toFloat() else 500f
        val fade = activeTransitionDuration().toFloat()
        // An instrumental short mix only delays the entry when the vocal should land at the transition end.
        if (usesInstrumentalShortMix() && !vocalAtTransitionEndEnabled) return 0
        // Aims at the incoming vocal or, failing that, the energy peak; with neither, the deck
        // starts at once.
        val targetAudioStart = analysis.vocalStartMillis ?: analysis.energyPeakMillis ?: return 0
        val targetIsVocal = analysis.vocalStartMillis != null
        val targetOffset = (targetAudioStart - audibleStart).coerceAtLeast(0)
        val adjustedOffset = targetOffset / tempoSafeRatio
        val adjustedPreparedOffset = (targetAudioStart - startOffset).coerceAtLeast(0) / tempoSafeRatio
        val entryPicksUpImmediately = adjustedOffset <= beatMs * 1.5f
        // The delay is chosen so that the target sound arrives at blend: one beat after the fade
        // for a vocal, one beat early for a peak that comes right after the audible start.
        // Example: fade 6 000, beat 468.75 and vocal 2 000 ms after the start offset give 6 468 −
        // 2 000 = 4 468 ms of delay.
        val blend = when {
            targetIsVocal -> fade + beatMs
            entryPicksUpImmediately -> (fade - beatMs).coerceAtLeast(0f)
            else -> fade
        }
        return (blend - adjustedPreparedOffset)
            .toInt()
            .coerceAtLeast(0)
    }

    internal suspend fun calculatedPreparedTransitionDuration(
        track: Track,
        startOffset: Int,
    ): Int {
        val base = activeTransitionDuration()
        // Only the instrumental short mix shortens the transition; every other mode keeps the
        // effect's full duration.
        if (!usesInstrumentalShortMix()) return base
        val analysis = audioEntryAnalysis(track, detectVocal = true)
        val targetBpm =
            masterBpm.takeIf { it > 0 } ?: queue.getOrNull(queueIndex)?.bpm ?: 0
        val incomingBpm = equivalentBpmForMatch(track.bpm, targetBpm)
        val tempoRatio =
            if (targetBpm > 0 && incomingBpm > 0f) targetBpm / incomingBpm else 1f
        val beatMs = if (targetBpm > 0) 60_000f / targetBpm.toFloat() else 500f
        // Four beats, clamped to 1.8–3.2 s; at 128 BPM this is 1 875 ms and sets the shortest
        // allowed transition.
        val musicalFloor = (beatMs * 4f).toInt().coerceIn(1_800, 3_200)
        // Tempos more than 6 % apart drop straight to the four-beat floor to limit the time both
        // decks overlap.
        val tempoLimited =
            if (tempoRatio in 0.94f..1.06f) base else musicalFloor
        // The blend is set to end 80 ms before the incoming vocal. Example: base 6 000, vocal at 5
        // 000 and start offset 1 000 give 3 920 ms, which is above the floor.
        val vocalLimited = analysis.vocalStartMillis
            ?.let { (it - startOffset - 80).coerceAtLeast(musicalFloor) }
            ?: base
        return minOf(base, tempoLimited, vocalLimited).coerceAtLeast(musicalFloor)
    }

    private fun activeTransitionDuration(effect: String? = null): Int = when {
        // FULL always uses 2.8 s. Otherwise the given effect, or the chosen one when crossfader FX
        // is on, or FADE otherwise, decides: FADE is floored at 6 s, while other effects use
        // transitionMillis as is, so 3 750 ms with FILTER stays 3 750.
        completeTrackMixEnabled -> 2_800
        else -> (effect ?: if (crossfaderFxEnabled) transitionEffectMode else "FADE").let { mode ->
            transitionMillis.let { configured ->
                configured.coerceAtLeast(6_000).takeIf { mode == "FADE" } ?: configured
            }
        }
    }

    private fun plannedTransitionDuration(effect: String? = null): Int =
        preparedTransitionDurationMillis.takeIf {
            !completeTrackMixEnabled &&
                it > 0
        } ?: activeTransitionDuration(effect)

    internal fun transitionEffectLabel(mode: String = transitionEffectMode): String = when (mode) {
        "EQ" -> "EQ"
        "DISSOLVE" -> "Dissolve"
        "FILTER" -> "Filter"
        "FADE" -> "Fundido"
        "SHORT_BRAKE" -> "Freno corto 8/10"
        else -> "Desliz vocal"
    }

    internal fun playDurationLabel(): String = when (playDurationMode) {
        "AUTO_SHORT" -> "entre 1 minuto y medio y 2 minutos"
        "1_5M" -> "1 minuto y medio"
        "2_5M" -> "2 minutos y medio"
        "1M" -> "1 minuto"
        "2M" -> "2 minutos"
        "3M" -> "3 minutos"
        else -> "pista completa"
    }

    fun mixNow() {
        if (!isPlaying) {
            status = "Inicia el DJ antes de usar Mezclar ahora"
        } else if (queue.size < 2) {
            status = "Necesitas al menos dos canciones para mezclar"
        } else if (shouldPresentUpcomingTrack()) {
            status = "Asistente DJ · preparando la presentación del siguiente tema"
            advanceWithoutFade()
        } else {
            status = "Transición automática al canal: $nextTitle"
            requestBeatAlignedCrossfade()
        }
    }

    internal fun transitionModeLabel(): String = when (transitionMode) {
        "1B" -> "1 beat"
        "2B" -> "2 beats"
        "4B" -> "1 compás"
        "8B" -> "2 compases"
        "12B" -> "3 compases"
        "16B" -> "4 compases"
        "1S", "2S", "3S", "4S", "6S", "8S" -> transitionMode.lowercase(Locale.ROOT)
        else -> "automática"
    }

    /**
     * Empareja medio/doble tiempo: de la mitad, el tempo original y el doble
     * elige el más cercano al objetivo. Una diferencia real de 130 a 110 sigue
     * siendo incompatible.
     */
    private fun equivalentBpmForMatch(incomingBpm: Int, targetBpm: Int): Float {
        // Non-positive tempos come back unchanged as floats, and callers treat values ≤ 0 as
        // unknown. Example: 65 against 128 gives candidates 32.5, 65 and 130, so 130 is chosen.
        if (incomingBpm <= 0 || targetBpm <= 0) return incomingBpm.toFloat()
        return listOf(incomingBpm / 2f, incomingBpm.toFloat(), incomingBpm * 2f)
            .minByOrNull { abs(it - targetBpm) } ?: incomingBpm.toFloat()
    }

    internal fun calculatedTransitionMillis(bpm: Int): Int {
        // An unknown tempo counts as 120 BPM (500 ms beat).
        val beat = if (bpm > 0) 60_000f / bpm else 500f
        val millis = when (transitionMode) {
            "1B" -> beat
            "2B" -> beat * 2f
            "4B" -> beat * 4f
            "8B" -> beat * 8f
            "12B" -> beat * 12f
            "16B" -> beat * 16f
            "32B" -> beat * 32f
            "1S" -> 1_000f
            "2S" -> 2_000f
            "3S" -> 3_000f
            "4S" -> 4_000f
            "6S" -> 6_000f
            "8S" -> 8_000f
            else -> (beat * 32f).toInt().coerceIn(8_000, 18_000).toFloat()
        }
        // No mode yields less than 250 ms, so 1B at very high tempos still lasts a quarter second.
        return millis.toInt().coerceAtLeast(250)
    }


    private fun requestBeatAlignedCrossfade(
        message: String = "Mezcla por beat · buscando el golpe de entrada…",
        useFlexibleEnergyWindow: Boolean = false,
        finalOutroSearchMillis: Long? = null,
    ) {
        // Does nothing if a transition is already running or nothing can follow; when an
        // announcement is due it waits, and the monitor keeps calling until the track's end leads
        // to advanceWithoutFade.
        if (transitioning || !ensureUpcomingTrack()) return
        if (shouldPresentUpcomingTrack()) {
            status = "Asistente DJ · esperando el final para presentar el siguiente tema"
            return
        }
        // Set before the coroutine starts, so the monitor's next 100 ms tick cannot request a
        // second transition while this one waits for its cue.
        transitioning = true
        val bpm = masterBpm.takeIf { it > 0 } ?: queue.getOrNull(queueIndex)?.bpm?.takeIf { it > 0 } ?: 0
        val beatMs = if (bpm > 0) (60_000f / bpm).toLong().coerceAtLeast(1L) else 1L
        status = if (beatMixEnabled && bpm > 0) message else "Mezclando ahora…"
        scope.launch {
            val autoShortPhraseWindow = playDurationMode == "AUTO_SHORT" && useFlexibleEnergyWindow
            val incomingBpm = queue.getOrNull(queueIndex + 1)?.bpm ?: 0
            val incomingEquivalent = equivalentBpmForMatch(incomingBpm, bpm)
            // Treated as the same tempo when within ±1.5 % after half/double matching; 128 against
            // 127 gives 1.0079 and qualifies.
            val sameEquivalentTempo = bpm > 0 &&
                incomingEquivalent > 0f &&
                (bpm / incomingEquivalent) in 0.985f..1.015f
            // Without beat mixing, the AUTO_SHORT timed window or a matching tempo, and with a
            // known tempo, the crossfade starts at once with no cue search.
            if ((beatMixEnabled || autoShortPhraseWindow || sameEquivalentTempo) && bpm > 0) {
                var lastBeat = beatMeter.beat
                val smartFlexibleWindow = entryPointMode == "SMART" &&
                    !completeTrackMixEnabled &&
                    flexibleEnergyMomentEnabled &&
                    useFlexibleEnergyWindow
                val completeTrackMix = completeTrackMixEnabled
                val remainingMs = runCatching { players[active].duration - players[active].currentPosition }
                    .getOrDefault(0)
                // Time left before the planned transition must start, with a 350 ms margin.
                val safePhraseWaitMs = (remainingMs - plannedTransitionDuration() - 350)
                    .coerceAtLeast(0)
                    .toLong()
                    .coerceAtMost(if (autoShortPhraseWindow) 30_000L else 12_000L)
                // Flexible windows may wait the whole safe time; normal short mixes wait 16 beats
                // clamped to 4–10 s, so 128 BPM (468 ms) gives min(safe, 7 488); FULL waits only
                // 1.25 beats clamped to 220–750 ms.
                val preferredSearchMs = if (autoShortPhraseWindow || smartFlexibleWindow) {
                    safePhraseWaitMs
                } else if (!completeTrackMix) {
                    min(safePhraseWaitMs, (beatMs * 16L).coerceIn(4_000L, 10_000L))
                } else {
                    (beatMs * 5L / 4L).coerceIn(220L, 750L)
                }
                // A requested final-outro search is capped at 750 ms.
                val searchMs = finalOutroSearchMillis?.let { requested ->
                    min(preferredSearchMs, requested.coerceIn(0L, 750L))
                } ?: preferredSearchMs
                // Search window measured with elapsedRealtime; when the deadline passes, the
                // crossfade starts anyway.
                val deadline = SystemClock.elapsedRealtime() + searchMs
                var recentVocalPeak = 0.12f
                var sawVocal = false
                var quietPhraseSince = 0L
                var quietPhraseDetected = false
                while (SystemClock.elapsedRealtime() < deadline) {
                    val now = SystemClock.elapsedRealtime()
                    val spectrum = beatMeter.spectrum
                    // Averages spectrum bins 10 through 34 when at least 36 bins exist, otherwise
                    // uses total energy, and treats the result as the vocal-band level.
                    val upperBass = spectrum
                        .takeIf { it.size >= 36 }
                        ?.subList(10, 35)
                        ?.average()
                        ?.toFloat()
                        ?: beatMeter.energy
                    // A running peak that decays by 0.4 % per 12 ms poll and starts at 0.12,
                    // giving the reference for a drop in the vocal band.
                    recentVocalPeak = max(upperBass, recentVocalPeak * 0.996f)
                    val vocalActive = upperBass >= max(
                        0.15f,
                        beatMeter.bass * 0.55f,
                    ) && beatMeter.energy >= 0.15f
                    // A phrase ends when the vocal band, after vocals were heard, stays at or
                    // below 68 % of its recent peak (or 0.1) for at least 280 ms; any return of
                    // vocals resets the timer.
                    if (vocalActive) {
                        sawVocal = true
                        quietPhraseSince = 0L
                    } else if (
                        sawVocal &&
                        upperBass <= max(
                            0.1f,
                            recentVocalPeak * 0.68f,
                        )
                    ) {
                        if (quietPhraseSince == 0L) quietPhraseSince = now
                        if (
                            now - quietPhraseSince >=
                            280L
                        ) {
                            quietPhraseDetected = true
                        }
                    } else {
                        quietPhraseSince = 0L
                    }
                    val latestBeat = beatMeter.beat
                    // Cue checks run only when the meter reports a new beat, so any start lands on
                    // a beat.
                    if (latestBeat != lastBeat) {
                        lastBeat = latestBeat
                        val elapsedSinceStart = now - (deadline - searchMs)
                        val strongDownbeat = beatMeter.bass >= max(0.28f, beatMeter.energy * 1.05f)
                        val phraseDownbeat = beatMeter.energy >= 0.22f && beatMeter.bass >= max(0.26f, beatMeter.energy)
                        val downbeatAfterPhrase = quietPhraseDetected && beatMeter.bass >= max(0.2f, beatMeter.energy * 0.78f)
                        // Before any vocal, plain downbeats count only after at least two beats of
                        // searching, so the mix does not jump on the first beat it sees.
                        val canAcceptInstrumentalBeat = !sawVocal && elapsedSinceStart >= beatMs * 2L
                        // Stops searching at once in FULL mode, on a downbeat after a finished
                        // vocal phrase, or on an accepted instrumental downbeat; the flexible
                        // modes ask for the milder phrase-downbeat test.
                        if (
                            completeTrackMix ||
                            downbeatAfterPhrase ||
                            (canAcceptInstrumentalBeat && ((!smartFlexibleWindow && strongDownbeat) ||
                                (smartFlexibleWindow && phraseDownbeat))) ||
                            (autoShortPhraseWindow && canAcceptInstrumentalBeat && phraseDownbeat)
                        ) {
                            break
                        }
                    }
                    // Polls every 12 ms on the main thread; delay() also lets stop() cancel the
                    // search.
                    delay(12L)
                }
            }
            crossfade()
        }
    }

    private fun requestScheduledCrossfade() {
        val message = when {
            playDurationMode == "AUTO_SHORT" -> "1:30 cumplido · buscando el final del fraseo antes de 2:00…"
            flexibleEnergyMomentEnabled && entryPointMode == "SMART" -> "Tiempo cumplido · buscando el momento con más energía…"
            else -> "Tiempo cumplido · buscando el beat de entrada…"
        }
        // The flexible window lets AUTO_SHORT wait up to 30 s for the end of a phrase after the 90
        // s mark.
        requestBeatAlignedCrossfade(message, useFlexibleEnergyWindow = true)
    }

    private fun closestBeatTime(targetMs: Int, bpm: Int): Long {
        // Unknown tempo keeps the target unchanged; otherwise the target snaps to the nearest
        // whole beat. Example: 90 000 ms at 127 BPM is 190.5 beats; kotlin.math.round sends ties
        // to even, so 190 beats give 89 763 ms.
        if (bpm <= 0) return targetMs.toLong()
        val beatMs = 60_000.0 / bpm
        val nearestBeat = round(targetMs / beatMs)
        return (nearestBeat * beatMs).toLong().coerceAtLeast(0L)
    }

    private fun harmonicKeyPenalty(previousKey: String, candidateKey: String): Int {
        // Lower is more compatible. Either key missing gives 5, equal keys (case ignored) give 0,
        // the same wheel number with the other letter gives 2, and the same letter one step apart
        // gives 3.
        if (previousKey.isBlank() || candidateKey.isBlank()) return 5
        if (previousKey.equals(candidateKey, ignoreCase = true)) return 0
        // Camelot notation: a wheel position 1-12 followed by A or B.
        val camelot = Regex("^(1[0-2]|[1-9])([AB])$", RegexOption.IGNORE_CASE)
        val previous = camelot.matchEntire(previousKey.trim())
        val candidate = camelot.matchEntire(candidateKey.trim())
        if (previous != null && candidate != null) {
            val previousNumber = previous.groupValues[1].toInt()
            val candidateNumber = candidate.groupValues[1].toInt()
            val previousMode = previous.groupValues[2].uppercase(Locale.ROOT)
            val candidateMode = candidate.groupValues[2].uppercase(Locale.ROOT)
            val distance = abs(previousNumber - candidateNumber)
            // The wheel wraps, so 12 and 1 are one step apart: 12B to 1B scores 3.
            val wheelDistance = minOf(distance, 12 - distance)
            when {
                previousNumber == candidateNumber -> return 2
                previousMode == candidateMode && wheelDistance == 1 -> return 3
            }
        }
        // Unparsable keys and every other pair score 10.
        return 10
    }

    private fun mixCompatibilityScore(previous: Track, candidate: Track): Int {
        // Lower score means a better next track; the three penalties add up.
        val genrePenalty = when {
            candidate.genre.equals(previous.genre, ignoreCase = true) -> 0
            else -> 14
        }
        // Example: 128 against 126 gives 128/126 − 1 ≈ 0.016, so a tempo penalty of 4; same genre
        // adds 0 and keys 8A to 9A add 3 × 3, for a total of 13. Either tempo unknown costs 24.
        val bpmPenalty = if (candidate.bpm <= 0 || previous.bpm <= 0) {
            24
        } else {
            val equivalent = equivalentBpmForMatch(candidate.bpm, previous.bpm)
            val tempoDifference = if (equivalent <= 0f) {
                1f
            } else {
                abs(previous.bpm.toFloat() / equivalent - 1f)
            }
            when {
                tempoDifference <= 0.015f -> 0
                tempoDifference <= 0.03f -> 4
                tempoDifference <= 0.07f -> 11
                tempoDifference <= 0.1f -> 30
                else -> 70
            }
        }
        val keyPenalty = harmonicKeyPenalty(previous.musicalKey, candidate.musicalKey) * 3
        return genrePenalty + bpmPenalty + keyPenalty
    }


    internal fun smartOrder(source: List<Track>): List<Track> {
        // Lists of zero or one track come back as they are.
        if (source.size < 2) return source

        // Greedy chain: each step appends the lowest-scoring track relative to the last one
        // placed. The seed is the first track, or a random one when the harmonic random mode
        // shuffles the list first.
        val remaining = (if (harmonicRandomEnabled) source.shuffled() else source).toMutableList()
        val ordered = mutableListOf(remaining.removeAt(0))

        while (remaining.isNotEmpty()) {
            val previous = ordered.last()
            val best = if (harmonicRandomEnabled) {
                // Random pick among the four most compatible tracks
                remaining.sortedBy { mixCompatibilityScore(previous, it) }
                    .take(minOf(4, remaining.size))
                    .random()
            } else {
                remaining.minByOrNull { mixCompatibilityScore(previous, it) } ?: remaining.first()
            }
            ordered += best
            remaining.remove(best)
        }

        return ordered
    }

    internal fun genreBlockOrder(source: List<Track>): List<Track> {
        if (source.size < 2) return source

        // Duplicates by selection key are removed before grouping, so a track appears in at most
        // one block.
        val uniqueTracks = source.distinctBy(::selectionKey)
        val grouped = uniqueTracks.groupBy(::voiceGenreFamily)
        // Each genre family is smart-ordered and cut into blocks of at most five. Example: seven
        // house tracks and three pop tracks give blocks H5, H2 and P3.
        val blocks = grouped.flatMap { (genre, genreTracks) ->
            smartOrder(genreTracks)
                .chunked(5)
                .map { genre to it }
        }.toMutableList()

        if (blocks.isEmpty()) return emptyList()

        val ordered = mutableListOf<Pair<String, List<Track>>>()
        val firstIndex = if (harmonicRandomEnabled) blocks.indices.random() else 0
        ordered += blocks.removeAt(firstIndex)

        while (blocks.isNotEmpty()) {
            val previousGenre = ordered.last().first
            val previousTrack = ordered.last().second.last()
            // Prefer a block of another genre; fall back to all blocks if none is left
            val candidates = blocks.filter { it.first != previousGenre }.ifEmpty { blocks }
            // Blocks are linked by comparing the last track of the previous block with the first
            // of each candidate. In the example H5 must be followed by P3, since a different genre
            // is preferred, and H2 comes last.
            val nextBlock = candidates.minByOrNull { mixCompatibilityScore(previousTrack, it.second.first()) }
                ?: blocks.first()
            blocks.remove(nextBlock)
            ordered += nextBlock
        }

        return ordered.flatMap { it.second }
    }

    private fun shouldPresentUpcomingTrack(): Boolean =
        assistantInteractionEnabled && assistantSongsSinceAnnouncement >= 6 &&
            queueIndex + 1 < queue.size

    private suspend fun speakUpcomingTrack(track: Track) {
        if (!assistantInteractionEnabled) return

        // An empty artist or the placeholder "Artista" is left out of the spoken credit.
        val artist = track.artist.trim().takeIf { it.isNotBlank() && !it.equals("Artista", true) }
        val trackCredit = if (artist != null) {
            "${track.title}, de $artist"
        } else {
            track.title
        }
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The first phrase changes with the local hour: 5–11 morning, 12–18 day, otherwise night.
        val dailyStart = when (hour) {
            in 5..11 -> "Vamos a ponerle buen ritmo a tu mañana. Ahora disfruta $trackCredit."
            in 12..18 -> "Seguimos acompañando tu día con buena música. Suena $trackCredit."
            else -> "Para seguir disfrutando esta noche, te dejo con $trackCredit."
        }
        val phrase = listOf(
            dailyStart,
            "Este es el momento preciso para escuchar $trackCredit. Disfrútalo.",
            "Creo que este tema te va a prender. Te invito a disfrutar $trackCredit.",
            "Tengo una recomendación especial para ti: $trackCredit. Espero que te guste.",
            "Seguimos el show con $trackCredit. Sube el volumen y disfrútalo.",
            "La música no se detiene. Ahora te dejo con $trackCredit.",
            "Este tema puede cambiarte el ánimo. Escuchemos $trackCredit.",
            "Prepárate para sentir la música con $trackCredit. Que lo disfrutes.",
            "Lumen tiene algo bueno para ti: $trackCredit. Vamos a escucharlo.",
            "Vamos a subir la energía de la mejor manera. Llega $trackCredit. Déjate llevar por el ritmo.",
            "El ambiente se empieza a encender. Ahora disfruta $trackCredit.",
            "Respira, siente el ritmo y deja que la música haga lo suyo. Suena $trackCredit.",
            "Esta selección viene con toda la energía. Te presento $trackCredit."
        ).let { it[assistantAnnouncementPhraseIndex.mod(it.size)] }
        assistantAnnouncementPhraseIndex++
        status = "Asistente DJ · $phrase"

        val speaker = assistantSpeaker ?: return
        applyAssistantVoiceProfile()
        val utteranceId = "dj_track_${SystemClock.elapsedRealtime()}"
        // The coroutine waits for the utterance to finish, at most 10 s, and only if the engine
        // accepted it; then it pauses 250 ms before the caller starts the next track.
        val finished = CompletableDeferred<Unit>()
        speaker.setOnUtteranceProgressListener(UtteranceCompletionListener(utteranceId, finished))
        val voiceParams = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f)
        }
        val sentId = runCatching {
            speaker.speak(phrase, TextToSpeech.QUEUE_FLUSH, voiceParams, utteranceId)
        }.getOrDefault(TextToSpeech.ERROR)
        if (sentId == TextToSpeech.SUCCESS) {
            withTimeoutOrNull(10_000) { awaitCompletion(finished) }
        }
        delay(250)
    }

    internal fun pauseForAudioFocus(resumeWhenAvailable: Boolean) {
        if (!isPlaying) return
        // Records whether resumption may happen automatically and when the pause began, so
        // resumeAfterAudioFocus can shift the schedule.
        pausedByAudioFocus = resumeWhenAvailable
        audioFocusPausedAt = SystemClock.elapsedRealtime()
        // Cancels the monitor and any running transition before pausing, then resets volumes so
        // that only the active deck is audible.
        monitor?.cancel()
        monitor = null
        transitionJob?.cancel()
        transitionJob = null
        transitioning = false
        players.forEach { player -> runCatching { if (player.isPlaying) player.pause() } }
        setDeckVolume(active, 1f)
        setDeckVolume(1 - active, 0f)
        isPlaying = false
        beatMeter.calm()
        incomingBeatMeter.release()
        // The idle deck is reset and prepared again, since any half-finished transition has been
        // thrown away.
        refreshPreparedTrack()
        status = "Pausado · otra aplicación está reproduciendo audio"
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
        // Runs only after a pause that allows automatic resumption and with a queue left.
        if (!pausedByAudioFocus || queue.isEmpty()) return
        pausedByAudioFocus = false
        val pausedFor = (SystemClock.elapsedRealtime() - audioFocusPausedAt).coerceAtLeast(0L)
        // Adds the pause length to the start time so the timed mix counts only played time: a 20 s
        // pause at 60 s still leaves 30 s to reach 90 s.
        currentTrackStartedAt += pausedFor
        val player = players[active]
        runCatching {
            player.start()
            isPlaying = true
            beatMeter.attach(player.audioSessionId)
            prepareNext()
            monitorPlayback()
            AutoMixPlaybackService.start(context, currentTitle)
            status = "AutoMix reanudado · audio disponible"
        }.onFailure {
            isPlaying = false
            status = "Pulsa Iniciar DJ para continuar"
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
            // Focus may be taken even during a call. The paused flag is set so that
            // resumeAfterAudioFocus passes its guard, and an existing pause timestamp is kept.
            if (audioFocus.request(allowDuringCommunication = true)) {
                if (!pausedByAudioFocus) {
                    pausedByAudioFocus = true
                    audioFocusPausedAt = SystemClock.elapsedRealtime()
                }
                resumeAfterAudioFocus()
            } else {
                status = "Otra aplicación está usando el audio"
            }
        }
    }

    internal fun loadCurrent() {
        // Prepares the current track on the active deck asynchronously; onTrackPrepared receives
        // the generation captured here.
        val track = queue[queueIndex]
        val player = players[active]
        val generation = playbackGeneration
        runCatching {
            player.reset()
            if (track.streamUrl.startsWith("content://")) player.setDataSource(context, Uri.parse(track.streamUrl))
            else player.setDataSource(track.streamUrl)
            // A natural end switches hard to the next track unless a transition has already taken
            // over.
            player.setOnCompletionListener {
                if (!transitioning) advanceWithoutFade()
            }
            player.setOnPreparedListener {
                scope.launch { onTrackPrepared(track, generation, it) }
            }
            player.prepareAsync()
        }.onFailure { advanceWithoutFade() }
    }

    internal fun prepareNext() {
        // Returns early while a preparation is running, so callers must clear nextPreparing to
        // force a new one, as refreshPreparedTrack does.
        if (nextPreparing) return
        if (!ensureUpcomingTrack()) return
        val targetQueueIndex = queueIndex + 1
        val target = 1 - active
        val player = players[target]
        val generation = playbackGeneration
        // Each call takes a new preparation number; prepareNextDeck receives it along with the
        // queue index and the deck.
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
            // The idle deck is silenced before loading so that it cannot be heard before a
            // transition.
            setDeckVolume(target, 0f)
            player.setOnCompletionListener {
                if (!transitioning) advanceWithoutFade()
            }
            // Returning true marks the error as handled, so MediaPlayer does not call the
            // completion listener; the flags are cleared so a later prepareNext can try again.
            player.setOnErrorListener { _, _, _ ->
                nextPreparing = false
                nextPrepared = false
                true
            }
            player.setOnPreparedListener {
                scope.launch {
                    prepareNextDeck(track, generation, prepareGeneration, targetQueueIndex, it, target)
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
                // Duration is updated on every change, while position is updated only when the
                // whole second changes, which limits Compose recompositions to about once a
                // second.
                if (currentDurationMillis != duration) currentDurationMillis = duration.coerceAtLeast(0)
                if (currentPositionMillis / 1000 != position / 1000) currentPositionMillis = position.coerceAtLeast(0)
                // An unknown duration counts as unlimited time left, which turns off the end-based
                // triggers.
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
                // After at least 5 s of play, a transition starts once the time left is within the
                // planned transition plus 750 ms.
                val reachedNaturalTransition = wallElapsed >= 5_000L &&
                    remaining in 1..(plannedTransitionDuration() + 750)
                // Example: audible end 200 000 ms with a 6 000 ms transition gives a start
                // position of 193 300 ms.
                val analyzedTransitionPosition = currentAudibleEndMillis?.let { end ->
                    (end - plannedTransitionDuration() - 700).coerceAtLeast(0)
                }
                val reachedAnalyzedOutro = wallElapsed >= 5_000L &&
                    analyzedTransitionPosition != null && position >= analyzedTransitionPosition
                // Final tail means the last 30 s and at least three quarters in (never before 5
                // s): for a 240 s track it begins at 210 000 ms.
                val surelyInFinalTail = if (duration > 0) {
                    position >= (duration * 3 / 4).coerceAtLeast(5_000) && remaining <= 30_000
                } else false
                // Live silence detection is used only when no analyzed end exists; both energy and
                // bass must stay at or below 0.075.
                val liveTailQuiet = currentAudibleEndMillis == null && surelyInFinalTail &&
                    beatMeter.energy <= 0.075f && beatMeter.bass <= 0.075f
                if (liveTailQuiet) {
                    if (tailQuietSince == 0L) tailQuietSince = SystemClock.elapsedRealtime()
                } else {
                    tailQuietSince = 0L
                }
                val quietFor = SystemClock.elapsedRealtime() - tailQuietSince
                // Con el audio completo, el silencio solo cuenta cerca del final o tras la salida analizada.
                val closeToEnd = if (completeTrackMixEnabled) {
                    remaining <= maxOf(8_000, plannedTransitionDuration() + 2_000) ||
                        (analyzedTransitionPosition != null && position >= analyzedTransitionPosition)
                } else true
                // The quiet tail must last 900 ms in FULL mode and 180 ms otherwise before it
                // triggers a transition.
                val reachedQuietOutro = tailQuietSince > 0L && closeToEnd &&
                    quietFor >= if (completeTrackMixEnabled) 900L else 180L
                // Checked in order: timed mix point, quiet tail, analyzed outro, natural end. The
                // end-based triggers pass a 0 ms cue search so the transition starts at once.
                when {
                    !transitioning && reachedSelectedTime -> requestScheduledCrossfade()
                    !transitioning && reachedQuietOutro -> requestBeatAlignedCrossfade(
                        message = "Silencio final detectado · enlazando ahora…",
                        finalOutroSearchMillis = 0L,
                    )
                    !transitioning && reachedAnalyzedOutro -> requestBeatAlignedCrossfade(
                        message = "Salida final detectada · enlazando sin espacio vacío…",
                        finalOutroSearchMillis = 0L,
                    )
                    !transitioning && reachedNaturalTransition -> requestBeatAlignedCrossfade()
                }
                // Ends the loop once playback stops; pause and stop also cancel the job directly.
                if (!isPlaying) break
                delay(100L)
            }
        }
    }


    private fun crossfade() {
        // Without a next track the reserved transition is released.
        if (!ensureUpcomingTrack()) {
            transitioning = false
            return
        }

        val outgoingIndex = active
        val incomingIndex = 1 - active
        val futureIndex = queueIndex + 1
        val incoming = players[incomingIndex]

        // If the idle deck is not ready with exactly the next queue entry, the transition is
        // dropped and preparation restarted; the monitor asks again on a later tick.
        if (!nextPrepared || preparedQueueIndex != futureIndex) {
            transitioning = false
            status = "Preparando la siguiente canción sin cortar el audio…"
            prepareNext()
            return
        }

        // La siguiente canción nunca debe entrar más allá de 15 s: si la precarga ya
        // avanzó, se descarta y se prepara de nuevo desde el inicio.
        val preparedIncomingPosition = runCatching { incoming.currentPosition }.getOrDefault(0)
        if (preparedIncomingPosition > 15_000) {
            transitioning = false
            nextPrepared = false
            nextPreparing = false
            preparedQueueIndex = -1
            runCatching { incoming.reset() }
            status = "Entrada avanzada rechazada (${formatMixTime(preparedIncomingPosition)}) · preparando desde el inicio…"
            prepareNext()
            return
        }

        try {
            val incomingTrack = queue[futureIndex]
            val extendedMix = incomingTrack.category.equals("Extended DJs", true)

            // Example: master 128 against an incoming 125 gives ratio 1.024, which is within ±3 %,
            // so the incoming deck plays at 1.024× speed.
            val targetBpm = if (masterBpm > 0) masterBpm else queue[queueIndex].bpm
            val incomingDeclaredBpm = incomingTrack.bpm
            val incomingMatchBpm = equivalentBpmForMatch(incomingDeclaredBpm, targetBpm)
            val ratio = if (targetBpm > 0 && incomingMatchBpm > 0f) targetBpm.toFloat() / incomingMatchBpm.toFloat() else 1f
            val tempoCompatible = ratio in 0.97f..1.03f
            // Speed is changed only outside FULL mode and only within ±6 %, and then only with
            // beat mixing on, a tempo within ±3 %, or an extended DJ track.
            val safeBeatMatch = !completeTrackMixEnabled &&
                targetBpm > 0 &&
                ratio in 0.94f..1.06f &&
                (beatMixEnabled || tempoCompatible || (extendedMix && ratio in 0.94f..1.06f))
            // Modo canción completa: la mezcla no ajusta el tempo.
            val mixSpeed = if (!completeTrackMixEnabled && safeBeatMatch) ratio else 1f
            runCatching {
                // Pitch stays at 1 while the speed changes; devices that reject the parameters
                // play at normal speed.
                incoming.playbackParams = PlaybackParams().setSpeed(mixSpeed).setPitch(1f)
            }

            // Entrada desde el inicio: solo se rebobina si no está activado el recorte de silencio.
            if (entryPointMode == "START" && !trimSilenceEnabled) {
                runCatching { incoming.seekTo(0) }
            }
            // Silenced again before any start, so a deck started below is not heard until the fade
            // raises it.
            setDeckVolume(incomingIndex, 0f)

            val effectiveTransitionEffect = if (completeTrackMixEnabled || !crossfaderFxEnabled) {
                // La canción completa necesita una salida limpia, sin efectos de transición.
                "FADE"
            } else {
                transitionEffectMode
            }
            // Computed from the effective effect, so the length for FADE follows the 6 s floor
            // while other effects keep transitionMillis.
            val transitionDuration = activeTransitionDuration(effectiveTransitionEffect)

            // Retardo de entrada preparado, limitado a la duración de la transición.
            val incomingStartDelayMillis = preparedIncomingStartDelayMillis.coerceIn(0, transitionDuration).toLong()
            val incomingStarted = Ref.BooleanRef()
            val incomingStartedAt = Ref.LongRef()
            // With no entry delay, the incoming deck starts before the blend.
            if (incomingStartDelayMillis == 0L) {
                incoming.start()
                incomingBeatMeter.attach(incoming.audioSessionId)
                incomingStarted.element = true
                incomingStartedAt.element = SystemClock.elapsedRealtime()
            }
            // The status names the strongest feature of this mix, checked in this order.
            status =
                when {
                    completeTrackMixEnabled -> "CANCIÓN COMPLETA · inicio musical y enlace suave de biblioteca"
                    incomingStartDelayMillis > 0L ->
                        "ENTRADA VOCAL · preparada para el último golpe de la transición"
                    effectiveTransitionEffect == "SHORT_BRAKE" ->
                        "FRENO CORTO 8/10 · frena al final y entra el tema completo"
                    safeBeatMatch -> "BEAT LOCK PRECISO · entrada detrás del master y fase alineada"
                    effectiveTransitionEffect == "FADE" -> "FUNDIDO CÁLIDO · cruce suave con energía constante"
                    else -> "Transición armónica · velocidad original"
                }

            // Filtros DJ por bandas sobre la sesión de audio de cada reproductor. Son
            // opcionales: si el equipo no los soporta, el fundido sigue.
            val needsBandFx = setOf("VOCAL_FADE", "EQ", "VOICE_ONLY", "BRAKE_ENTRY", "FILTER").contains(effectiveTransitionEffect)
            // Only the outgoing deck gets an equalizer for the band effects; the incoming deck
            // gets one only for EQ. Either may be null when the device refuses.
            val outEq = if (needsBandFx) createVocalFadeEqualizer(players[outgoingIndex]) else null
            val inEq = if (effectiveTransitionEffect == "EQ") createVocalFadeEqualizer(incoming) else null

            // The outgoing speed is captured before the blend changes it; the brake curves start
            // from it.
            val outgoingStartSpeed = runCatching { players[outgoingIndex].playbackParams.speed }.getOrDefault(1f)

            // The job is kept so that stop() and pauseForAudioFocus can cancel the fade; this
            // object is passed in so crossfadeFade can reach the station's state.
            transitionJob = scope.launch {
                crossfadeFade(
                    transitionDuration, mixSpeed, incomingStarted, incomingStartDelayMillis, incoming,
                    this@SmartDjStation, incomingStartedAt, extendedMix, safeBeatMatch, targetBpm,
                    effectiveTransitionEffect, incomingIndex, outgoingIndex, outEq, outgoingStartSpeed,
                    inEq, incomingTrack, incomingDeclaredBpm, incomingMatchBpm
                )
            }
        } catch (_: Throwable) {
            // Any failure while starting the transition falls back to a hard switch.
            transitioning = false
            advanceWithoutFade()
        }
    }

    private fun createVocalFadeEqualizer(player: MediaPlayer): Equalizer? = try {
        // Priority 0 on the player's audio session, enabled at once; on failure the band effects
        // receive null and return without action.
        Equalizer(0, player.audioSessionId).apply { enabled = true }
    } catch (_: Throwable) {
        null
    }

    /*
     * Fade vocal por bandas. No es un sidechain real; recorta el rango medio
     * (300 Hz – 4,5 kHz) para reducir la sensación de “voz encima de otra voz”.
     */
    internal fun applyVocalFade(equalizer: Equalizer?, t: Float) {
        equalizer ?: return
        try {
            val range = equalizer.bandLevelRange
            val minLevel = range[0].toInt()
            // Android's Equalizer uses millibels for levels and milliHertz for center frequencies,
            // so this range covers 300 Hz–4.5 kHz. At t = 1 the mid bands are cut by −900 mB (−9
            // dB), or less if the device's minimum is higher.
            val deepCut = (-900f * t).toInt().coerceAtLeast(minLevel).toShort()
            for (band in 0 until equalizer.numberOfBands) {
                val frequency = equalizer.getCenterFreq(band.toShort())
                if (frequency in 300_000..4_500_000) {
                    equalizer.setBandLevel(band.toShort(), deepCut)
                }
            }
        } catch (_: Throwable) {
        }
    }

    /*
     * Solo voz: el rango vocal queda a nivel neutro mientras el resto del espectro
     * se atenúa progresivamente.
     */
    internal fun applyVoiceOnly(equalizer: Equalizer?, t: Float) {
        equalizer ?: return
        try {
            val range = equalizer.bandLevelRange
            val minLevel = range[0].toInt()
            // At t = 1 every band outside 300 Hz–4.5 kHz drops to −1 500 mB, or the device
            // minimum, while the vocal range is held at 0.
            val bodyCut = (-1500f * t).toInt().coerceAtLeast(minLevel).toShort()
            val voiceCut: Short = 0
            for (band in 0 until equalizer.numberOfBands) {
                val frequency = equalizer.getCenterFreq(band.toShort())
                equalizer.setBandLevel(
                    band.toShort(),
                    if (frequency in 300_000..4_500_000) voiceCut else bodyCut
                )
            }
        } catch (_: Throwable) {
        }
    }

    /*
     * Cama instrumental: recorta la voz hasta el 70 % de la transición y la devuelve
     * al final; los graves empiezan cortados y vuelven entre el 34 % y el 68 %.
     */
    private fun applyInstrumentalBed(equalizer: Equalizer?, t: Float) {
        equalizer ?: return
        try {
            val range = equalizer.bandLevelRange
            val minLevel = range[0].toInt()
            // At t = 0.5 the vocal cut is still the full −1 500 and bass sits at about −583; at t
            // = 0.85 the vocal cut shrinks to −750, and it reaches 0 at t = 1.
            val voicePresence = (1f - ((t - 0.70f) / 0.30f)).coerceIn(0f, 1f)
            val drop = ((t - 0.34f) / 0.34f).coerceIn(0f, 1f)
            for (band in 0 until equalizer.numberOfBands) {
                val index = band.toShort()
                val frequency = equalizer.getCenterFreq(index)
                val level = when {
                    frequency in 300_000..4_500_000 ->
                        (-1500f * voicePresence).toInt().coerceAtLeast(minLevel)
                    frequency < 300_000 ->
                        ((1f - drop) * -1100f).toInt().coerceAtLeast(minLevel)
                    else -> 0
                }
                equalizer.setBandLevel(index, level.toShort())
            }
        } catch (_: Throwable) {
        }
    }

    /*
     * Salida: conserva graves y medios al principio; los graves caen a partir del
     * 38 % de la transición y los medios y agudos a partir del 72 %.
     */
    private fun applyOutgoingMixBed(equalizer: Equalizer?, t: Float) {
        equalizer ?: return
        try {
            val range = equalizer.bandLevelRange
            val minLevel = range[0].toInt()
            // At t = 0.55 bass is cut by −600 mB while mids and highs stay at 0; at t = 1 the
            // levels are −1 200, −850 and −450 mB.
            val bass = ((t - 0.38f) / 0.34f).coerceIn(0f, 1f)
            val body = ((t - 0.72f) / 0.28f).coerceIn(0f, 1f)
            for (band in 0 until equalizer.numberOfBands) {
                val index = band.toShort()
                val frequency = equalizer.getCenterFreq(index)
                val level = when {
                    frequency < 300_000 -> (-1200f * bass).toInt().coerceAtLeast(minLevel)
                    frequency in 300_000..4_500_000 -> (-850f * body).toInt().coerceAtLeast(minLevel)
                    else -> (-450f * body).toInt().coerceAtLeast(minLevel)
                }
                equalizer.setBandLevel(index, level.toShort())
            }
        } catch (_: Throwable) {
        }
    }

    /*
     * Filter sweep nativo: elimina energía progresivamente, sobre todo en los agudos
     * y después en los medios. No es un low-pass absoluto, pero da el clásico
     * “objeto que se aleja y oscurece”.
     */
    internal fun applyFilterSweep(equalizer: Equalizer?, t: Float) {
        equalizer ?: return
        try {
            val range = equalizer.bandLevelRange
            val minLevel = range[0].toInt()
            for (band in 0 until equalizer.numberOfBands) {
                val frequency = equalizer.getCenterFreq(band.toShort())
                // Higher bands are cut harder: at t = 0.5, bands from 5 kHz up get −750 mB, from
                // 1.5 kHz −525, and below that −90.
                val weight = when {
                    frequency >= 5_000_000 -> 1f
                    frequency >= 1_500_000 -> 0.70f
                    else -> 0.12f
                }
                val level = (-1500f * t * weight).toInt().coerceAtLeast(minLevel)
                equalizer.setBandLevel(band.toShort(), level.toShort())
            }
        } catch (_: Throwable) {
        }
    }

    /*
     * EQ Blend: atenúa sobre todo graves y agudos; el rango medio solo ligeramente.
     */
    internal fun applyEqBlend(equalizer: Equalizer?, t: Float) {
        equalizer ?: return
        try {
            val range = equalizer.bandLevelRange
            val minLevel = range[0].toInt()
            for (band in 0 until equalizer.numberOfBands) {
                val frequency = equalizer.getCenterFreq(band.toShort())
                // At t = 1 the 300 Hz–4.5 kHz bands are at −350 mB and all others at −800, always
                // clamped to the device minimum.
                val weight = if (frequency in 300_000..4_500_000) 0.35f else 0.80f
                val level = (-1000f * t * weight).toInt().coerceAtLeast(minLevel)
                equalizer.setBandLevel(band.toShort(), level.toShort())
            }
        } catch (_: Throwable) {
        }
    }

    /*
     * Entrada por EQ: el centro arranca con un corte leve y graves y agudos con uno
     * fuerte; todo vuelve linealmente a nivel neutro a lo largo de la transición.
     */
    internal fun applyEqEntrance(equalizer: Equalizer?, t: Float) {
        equalizer ?: return
        try {
            val range = equalizer.bandLevelRange
            val minLevel = range[0].toInt()
            for (band in 0 until equalizer.numberOfBands) {
                val index = band.toShort()
                val frequency = equalizer.getCenterFreq(index)
                // This curve treats the middle as reaching up to 5 kHz; at t = 0 the cuts are −1
                // 200 and −350 mB, and all bands reach 0 at t = 1.
                val targetCut = when {
                    frequency < 300_000 -> -1200f
                    frequency in 300_000..5_000_000 -> -350f
                    else -> -1200f
                }
                val level = (targetCut * (1f - t)).toInt().coerceAtLeast(minLevel)
                equalizer.setBandLevel(index, level.toShort())
            }
        } catch (_: Throwable) {
        }
    }


    internal fun advanceWithoutFade() {
        // With nothing left to play, the session ends.
        if (!ensureUpcomingTrack()) {
            finishQueue()
            return
        }
        if (shouldPresentUpcomingTrack()) {
            // The announcement path reserves the transition flag and cancels the monitor, so no
            // crossfade can start while the presenter speaks.
            if (transitioning) return
            transitioning = true
            monitor?.cancel()
            monitor = null
            // Silencia el deck activo; el anuncio y el cambio de tema corren en una corrutina.
            setDeckVolume(active, 0f)
            val nextTrack = queue.getOrNull(queueIndex + 1)
            if (nextTrack == null) {
                transitioning = false
                finishQueue()
                return
            }
            scope.launch {
                setDeckVolume(active, 0f)
                setDeckVolume(1 - active, 0f)
                // Descarta el deck precargado: tras el anuncio el siguiente tema arranca desde cero.
                assistantFreshStartPending = true
                // The preloaded idle deck is discarded so that after speaking the next track loads
                // fresh on the active deck.
                nextPrepared = false
                nextPreparing = false
                preparedQueueIndex = -1
                runCatching { players[1 - active].reset() }
                speakUpcomingTrack(nextTrack)
                assistantSongsSinceAnnouncement = 0
                // If playback was stopped or paused while speaking, the switch is abandoned and
                // the flags are released.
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
        // Without a matching prepared deck, the current entry is dropped and the next one, now at
        // position 0, loads on the active deck.
        if (!nextPrepared || preparedQueueIndex != preparedNextIndex) {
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
            // The new deck starts before the old one is reset, so there is no gap between tracks;
            // the swap of active follows.
            players[newActive].start()
            assistantFreshStartPending = false
            currentTrackStartedAt = SystemClock.elapsedRealtime()
            players[oldActive].reset()
            active = newActive
            queue.removeAt(queueIndex)
            queueIndex = 0
            beatMeter.attach(players[newActive].audioSessionId)
            nextPrepared = false
            nextPreparing = false
            preparedQueueIndex = -1
            // Marked only after the queue is popped, so the played key, counters and titles refer
            // to the new current track.
            markTrackStarted(nextTrack)
            currentTitle = queue[queueIndex].title
            prepareCurrentOutro(nextTrack)
            nextTitle =
                if (ensureUpcomingTrack()) queue[queueIndex + 1].title
                else "No quedan canciones pendientes"
            visualBpm = queue[queueIndex].bpm
            AutoMixPlaybackService.start(context, currentTitle)
            prepareNext()
            monitorPlayback()
        }.onFailure {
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
        // Both decks are reset and the monitor and transition job cancelled, so the next track
        // starts on its own from the beginning through loadCurrent.
        runCatching { players[active].reset() }
        runCatching { players[1 - active].reset() }
        queue.removeAt(queueIndex)
        queueIndex = 0
        nextPrepared = false
        nextPreparing = false
        preparedQueueIndex = -1
        assistantFreshStartPending = true
        loadCurrent()
    }

    fun stop(stopService: Boolean = true) {
        // Increments both generation counters first, so work captured under the old values can
        // tell it is outdated before the state is reset.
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
        // Gives up audio focus and clears the focus pause, so a later focus gain does not resume a
        // stopped session.
        audioFocus.abandon()
        genreBlockMode = false
        assistantSongsSinceAnnouncement = 0
        assistantFreshStartPending = false
        loudnessEnhancers.forEach { enhancer ->
            runCatching { enhancer?.release() }
        }
        loudnessEnhancers = arrayOfNulls(2)
        // Both MediaPlayer objects in players are released here, and the loudness enhancers were
        // freed just before.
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
        // The playback service is asked to stop only when the caller allows it.
        if (stopService) AutoMixPlaybackService.stopIfIdle(context)
    }

    fun release() {
        // After stop(), the speech engine is shut down and the scope cancelled, so coroutines
        // launched in this station no longer run.
        stop()
        beatMeter.release()
        assistantSpeaker?.let { tts ->
            runCatching { tts.stop() }
            runCatching { tts.shutdown() }
        }
        assistantSpeaker = null
        scope.cancel()
    }
}
