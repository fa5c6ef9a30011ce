package com.cylavo.app

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

internal class SmartDjStation(internal val context: Context) {
    /**
     * SupervisorJob keeps one failing child from cancelling the other jobs. Work runs on the main
     * thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val preferences: SharedPreferences = context.getSharedPreferences("dj_marcos_automix", Context.MODE_PRIVATE)
    /**
     * True until the v528 flag is stored. While it is true, the stored voice style is ignored and
     * ELEGANT is used instead.
     */
    private val assistantVoiceDefaultMigrationPending = !preferences.getBoolean("assistant_voice_default_v528", false)
    internal val beatMeter = AudioBeatMeter()
    internal val incomingBeatMeter = AudioBeatMeter()

    /**
     * Two decks are indexed by active. loudnessEnhancers and deckAttenuation use the same 0/1
     * slots.
     */
    internal var players = arrayOf(MediaPlayer(), MediaPlayer())
    internal var loudnessEnhancers = arrayOfNulls<LoudnessEnhancer?>(2)
    internal var deckAttenuation = floatArrayOf(1f, 1f)
    internal var active = 0
    internal var transitioning = false
    private var monitor: Job? = null
    private var transitionJob: Job? = null
    private var mixAfterMillis: Int? = null
    internal var currentTrackStartedAt = 0L
    private var currentAudibleEndMillis: Int? = null
    private var tailQuietSince = 0L

    internal var queue: List<Track> = mutableListOf()
    internal var automaticSource: List<Track> = emptyList()
    internal var queueIndex = 0
    internal var preparedQueueIndex = -1
    internal var nextPrepared = false
    internal var nextPreparing = false
    internal var nextPreparationGeneration = 0
    internal var preparedTransitionDurationMillis = 0
    internal var preparedIncomingStartDelayMillis = 0
    internal var masterBpm = 0
    internal var transitionMillis = 8_000
    private val playedTrackKeys = mutableSetOf<String>()
    internal var queuePreparationJob: Job? = null
    private val audioEntryAnalyses = mutableMapOf<String, AudioEntryAnalysis>()
    private val audioOutroAnalyses = mutableMapOf<String, AudioOutroAnalysis>()
    private var personalProfile = "guest"
    internal var genreBlockMode = false

    private var assistantSongsSinceAnnouncement = 0

    private var assistantAnnouncementPhraseIndex = 0
    private var assistantVoiceOptions: List<Voice> = emptyList()
    internal var pausedByAudioFocus = false
    private var audioFocusVolume = 1f
    internal var playbackGeneration = 0

    private var audioFocusPausedAt = 0L

    /**
     * A duck percent of 30 gives a volume of 0.3. It is applied only to the active deck, and only
     * when that index is a valid player.
     */
    internal val audioFocus = DjAudioFocus(
        context = context,
        onGain = {},
        onTransient = { pauseForAudioFocus("transient") },
        onDuck = { percent ->
            audioFocusVolume = percent / 100f
            active.takeIf { it in players.indices }?.let(::applyDeckVolume)
        },
        onLoss = { pauseForAudioFocus("loss") },
    )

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
    /**
     * getString can return null for a stored null, so the default is repeated.
     */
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
     * Only 1, 2, 3, 4 or 8 bars are accepted. Any other stored value falls back to 4.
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
     * The stored selector value is honoured only once opening_mode_v525 has been written. Before
     * that it defaults to enabled.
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
    var assistantVoiceStyle by mutableStateOf(if (assistantVoiceDefaultMigrationPending) "ELEGANT" else preferences.getString("assistant_voice_style", "ELEGANT") ?: "ELEGANT")
        private set
    var assistantVoiceDisplayName by mutableStateOf("Voz española del teléfono")
        private set
    val mixPreset: String = "BEAT MIX"

    private var genreSpeaker: TextToSpeech? = null

    init {
        // These effects are mapped back to FADE
        if (transitionEffectMode in setOf("VOICE_ONLY", "VOCAL_BEAT", "ECHO", "BRAKE_ENTRY", "FADE_ECHO")) {
            transitionEffectMode = "FADE"
        }
        // The BEAT entry point is replaced by SMART
        if (entryPointMode == "BEAT") {
            entryPointMode = "SMART"
        }
        // These settings are forced on every construction, whatever was stored. saveMixSettings
        // below then writes the forced values back to preferences.
        beatMixEnabled = false
        entryPointMode = "START"
        trimSilenceEnabled = true
        flexibleEnergyMomentEnabled = false
        vocalAtTransitionEndEnabled = false
        autoGainEnabled = false
        // null means FULL, a positive value is a fixed play time in ms, and zero or negative
        // values select an AUTO mode. An unknown mode gives 3 minutes.
        mixAfterMillis = playDurationMillis(playDurationMode)
        preferences.edit()
            .putBoolean("opening_mode_v525", true)
            .putBoolean("assistant_voice_default_v528", true)
            .putString("assistant_voice_style", assistantVoiceStyle)
            .apply()
        // orEmpty turns a missing or null set into an empty one, so nothing is restored.
        val savedSelection = preferences.getStringSet("played_selection_ids", emptySet()).orEmpty()
        playedIds.addAll(savedSelection)
        // Track keys start from the restored played ids, so those tracks still count as played
        // after a restart.
        playedTrackKeys.addAll(playedIds)
        saveMixSettings()
        // The language is set only on a successful init. On failure the engine keeps its default
        // language.
        genreSpeaker = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                genreSpeaker?.setLanguage(Locale("es", "CL"))
            }
        }
    }

    val currentTrack: Track? get() = queue.getOrNull(queueIndex)
    val nextTrack: Track? get() = queue.getOrNull(queueIndex + 1)

    fun usePersonalProfile(email: String) {
        // A blank email falls back to the guest profile.
        personalProfile = email.ifBlank { "guest" }
    }

    /**
     * The zero and negative results are mode codes, not durations. For example, AUTO_SHORT yields
     * -2, and an unrecognised string yields 180000.
     */
    private fun playDurationMillis(value: String): Int? = when (value) {
        "THIRTY_SECONDS" -> 30_000
        "ONE_MINUTE" -> 60_000
        "TWO_MINUTES" -> 2 * 60_000
        "FULL" -> null
        "FOUR_MINUTES" -> 4 * 60_000
        "AUTO_LONG" -> 0
        "AUTO_MEDIUM" -> -1
        "AUTO_SHORT" -> -2
        "AUTO_ENERGY" -> -3
        "AUTO_OUTRO_SHORT" -> -4
        "AUTO_OUTRO_LONG" -> -5
        else -> 3 * 60_000
    }

    val completeTrackMixEnabled: Boolean get() = playDurationMode == "FULL"

    /**
     * Returns 30 when either BPM is unknown (zero or below). Otherwise it also tries half and
     * double tempo: a=140, b=72 gives diffs 68, 2 and 208, so the result is 2.
     */
    fun bpmDifferenceOrMax(a: Int, b: Int): Int {
        if (a <= 0 || b <= 0) return 30
        // The filter drops a/2 when a is 1, so a zero tempo is never compared.
        val options = listOf(a, a / 2, a * 2).filter { it > 0 }
        return options.minOf { abs(it - b) }
    }

    fun bpmDifferenceOrMax(track: Track, baseBpm: Int): Int {
        val plain = bpmDifferenceOrMax(track.bpm, baseBpm)
        // With no loop BPM, Int.MAX_VALUE makes the plain difference win, since that is at most 30
        // or a real gap.
        val loop = track.loopBpm?.let { bpmDifferenceOrMax(it, baseBpm) } ?: Int.MAX_VALUE
        return minOf(plain, loop)
    }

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

}
