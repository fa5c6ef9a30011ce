package com.cylavo.app

import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

internal class SmartDjStation(
    private val preferences: SharedPreferences,
    private val assistantVoiceDefaultMigrationPending: Boolean
) {
    /**
     * Deck index, 0 or 1; the other deck is always 1 - active.
     */
    internal var active = 0
    private var assistantSongsSinceAnnouncement = 0
    internal var masterBpm = 120
    internal var queueIndex = 0
    internal var transitioning = false
    internal var players: Array<MediaPlayer> = arrayOf(configuredPlayer(), configuredPlayer())
    internal var loudnessEnhancers: Array<LoudnessEnhancer?> = arrayOfNulls(2)
    internal var deckAttenuation: FloatArray = floatArrayOf(1f, 1f)
    internal var queue: List<Track> = emptyList()
    internal var transitionMillis = 0
    private var assistantVoiceOptions: List<Voice> = emptyList()
    private var audioFocusVolume = 1f
    var currentDurationMillis: Int by mutableStateOf(0)
        private set
    var status: String by mutableStateOf("")
        internal set
    private var genreSpeaker: TextToSpeech? = null
    private var mixAfterMillis: Int? = null

    // Initialization callback of the genre speaker.
    private fun onGenreSpeakerInit(result: Int) {
        // On a failed init, no language, attributes or voices are set.
        if (result == TextToSpeech.SUCCESS) {
            genreSpeaker?.setLanguage(Locale.forLanguageTag("es-US"))
            genreSpeaker?.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .build()
            )
            prepareAssistantVoices()
        }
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
            .putBoolean("flexible_energy_moment", flexibleEnergyMomentEnabled)
            .putBoolean("harmonic_random", harmonicRandomEnabled)
            .putBoolean("auto_gain", autoGainEnabled)
            .putBoolean("assistant_interaction", assistantInteractionEnabled)
            .putString("assistant_voice_style", assistantVoiceStyle)
            .putString("assistant_voice_name", genreSpeaker?.voice?.name.orEmpty())
            .apply()
    }

    private fun prepareAssistantVoices() {
        val speaker = genreSpeaker ?: return
        val savedName = preferences.getString("assistant_voice_name", "").orEmpty()
        val currentName = speaker.voice?.name.orEmpty()
        // Only Spanish voices are kept. Sort order: the saved voice, then the current one, then
        // voices that work offline (false sorts before true), then higher quality.
        assistantVoiceOptions = speaker.voices.orEmpty()
            .filter { it.locale.language.equals("es", ignoreCase = true) }
            .sortedWith(
                compareByDescending<Voice> { it.name == savedName }
                    .thenByDescending { it.name == currentName }
                    .thenBy { it.isNetworkConnectionRequired }
                    .thenByDescending { it.quality }
            )
        // Prefer the saved voice, then the thirteenth entry of the sorted list, then the first. A
        // saved voice always sorts to index 0, so this lookup and the sort agree.
        val selected = assistantVoiceOptions.firstOrNull { it.name == savedName }
            ?: assistantVoiceOptions.getOrNull(12)
            ?: assistantVoiceOptions.firstOrNull()
        if (selected != null) {
            // Setting a voice can throw. The failure is ignored, so the label may name a voice the
            // engine did not take.
            runCatching { speaker.voice = selected }
        }

        // One-based position in the sorted list; 0 when no Spanish voice exists.
        val actualVoiceNumber = selected?.let { assistantVoiceOptions.indexOf(it) + 1 } ?: 0
        // With a migration pending and a saved voice, the label shows position 13, capped at the
        // list size; with eight voices it shows 8/8. Otherwise a stored number is used only if it
        // lies in 1..size, else the real position.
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

        if (selected != null) {
            // Storing the shown number keeps the label stable on later launches even when it
            // differs from the real position.
            preferences.edit()
                .putString("assistant_voice_name", selected.name)
                .putInt("assistant_voice_number", displayedVoiceNumber)
                .apply()
        }
        applyAssistantVoiceProfile()
    }

    private fun applyAssistantVoiceProfile() {
        val speaker = genreSpeaker ?: return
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
        // Any unknown style falls back to WARM.
        assistantVoiceStyle = if (style in setOf("WARM", "ENERGETIC", "ELEGANT")) style else "WARM"
        applyAssistantVoiceProfile()
        saveMixSettings()
        status = "Voz del asistente · ${assistantVoiceStyleLabel()}"
    }

    fun toggleAssistantInteraction() {
        assistantInteractionEnabled = !assistantInteractionEnabled
        // The announcement count restarts, and any speech in progress is cut off.
        assistantSongsSinceAnnouncement = 0
        runCatching { genreSpeaker?.stop() }
        saveMixSettings()
        status = if (assistantInteractionEnabled) {
            "Interacción activada · la presentadora hablará cada seis canciones"
        } else {
            "Solo música · el asistente no interrumpirá la mezcla"
        }
    }

    fun cycleAssistantSystemVoice() {
        val speaker = genreSpeaker ?: return
        if (assistantVoiceOptions.isEmpty()) {
            // Retry once, in case the voice list was empty when it was first built.
            prepareAssistantVoices()
            if (assistantVoiceOptions.isEmpty()) {
                status = "Instala una voz española en los ajustes de texto a voz del teléfono"
                return
            }
        }
        val currentIndex = assistantVoiceOptions.indexOfFirst { it.name == speaker.voice?.name }
        // If the current voice is not in the list, indexOfFirst gives -1 and this wraps to the
        // first option. mod also wraps the last option back to the first.
        val next = assistantVoiceOptions[(currentIndex + 1).mod(assistantVoiceOptions.size)]
        runCatching { speaker.voice = next }
        val voiceNumber = assistantVoiceOptions.indexOf(next) + 1
        val country = next.locale.country.ifBlank { "Latino" }
        assistantVoiceDisplayName = "Español $country · $voiceNumber/${assistantVoiceOptions.size}"
        // The voice name is saved by saveMixSettings below; only the number is written here.
        preferences.edit().putInt("assistant_voice_number", voiceNumber).apply()
        applyAssistantVoiceProfile()
        saveMixSettings()
        previewAssistantVoice()
    }

    fun previewAssistantVoice() {
        val speaker = genreSpeaker ?: return
        applyAssistantVoiceProfile()
        val sample = when (assistantVoiceStyle) {
            "ENERGETIC" -> "La energía está subiendo. Nova Beat te invita a disfrutar el próximo tema."
            "ELEGANT" -> "Seguimos acompañando tu momento con una selección especial de Nova Beat."
            else -> "Ahora te invito a escuchar una canción especial. Espero que te guste."
        }
        runCatching {
            speaker.speak(
                sample,
                TextToSpeech.QUEUE_FLUSH,
                null,
                "dj_assistant_voice_preview"
            )
        }
    }

    /**
     * Unknown modes give null, which means there is no fixed mix point.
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
     * The short instrumental mix applies only to these modes, and only when complete-track mixing
     * is off.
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
        // This also re-applies the rate and pitch for the new style.
        prepareAssistantVoices()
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
        // The old enhancer is released and its slot cleared before a new one is attached for the
        // deck.
        runCatching { loudnessEnhancers[deck]?.release() }
        loudnessEnhancers[deck] = null

        // With auto gain on, a track's gain is clamped to −12..+6 dB; with it off, the gain is
        // neutral 0 dB.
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
        // Final volume is the deck level times the normalization and focus factors. For example, 1
        // × 0.5 × 0.28 = 0.14, clamped to 0..1.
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
            // Outside a transition the other deck stays silent, so ducking only lowers the playing
            // deck.
            setDeckVolume(1 - active, 0f)
        }
        status = "Maps hablando · mezcla continúa con volumen reducido"
    }

    internal fun restoreAfterNavigation() {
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
        // Gain is re-applied to the playing deck and to the deck holding the next track. The
        // incoming deck is kept at zero.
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
}
