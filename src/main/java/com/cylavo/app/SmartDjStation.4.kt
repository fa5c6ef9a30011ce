package com.cylavo.app

import android.content.Context
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SmartDjStation(
    internal val context: Context,
    internal val scope: CoroutineScope
) {
    internal var queue: List<Track> = emptyList()
    internal var queueIndex = 0
    private val audioEntryAnalyses = mutableMapOf<String, AudioEntryAnalysis>()
    private val audioOutroAnalyses = mutableMapOf<String, AudioOutroAnalysis>()

    fun changeBeatBars(direction: Int) {
        val values = listOf(1, 2, 3, 4, 8)
        // An unknown value gives index -1, which is treated as the first entry; the mod wraps both
        // ways, e.g. 8 with +1 becomes 1 and 1 with -1 becomes 8.
        val current = values.indexOf(beatBars).coerceAtLeast(0)
        beatBars = values[(current + direction).mod(values.size)]
        // Mode names count beats at four per bar, e.g. 3 bars gives "12B".
        chooseTransitionMode(mode = when (beatBars) { 1 -> "4B"; 2 -> "8B"; 3 -> "12B"; 4 -> "16B"; else -> "32B" })
        saveMixSettings()
        setStatus("Transición ajustada · ${transitionTimingLabel()}")
    }

    fun transitionTimingLabel(): String {
        val bars = "$beatBars ${if (beatBars == 1) "compás" else "compases"}"
        val seconds = activeTransitionDuration() / 1000f
        // Locale.US keeps a dot separator: 7.5 s shows "7.5" and 8.0 s shows "8".
        val duration = if (seconds % 1f == 0f) "${seconds.toInt()}" else "%.1f".format(Locale.US, seconds)
        return "$bars · $duration s"
    }

    fun chooseEntryPoint(mode: String) {
        // "BEAT" counts as SMART; any other value falls back to START.
        entryPointMode = if (mode == "SMART" || mode == "BEAT") "SMART" else "START"
        saveMixSettings()
        setStatus(
            if (entryPointMode == "START") {
                if (trimSilenceEnabled) "Entrada desde la primera voz útil del tema" else "Entrada fijada al inicio exacto · 0:00"
            } else "Mezcla inteligente · buscando la mejor entrada y salida"
        )
    }

    fun toggleStartEntry() = chooseEntryPoint(if (entryPointMode == "START") "SMART" else "START")
    fun toggleSmartMixPoints() = chooseEntryPoint(if (entryPointMode == "SMART") "START" else "SMART")

    fun toggleTrimSilence() {
        trimSilenceEnabled = !trimSilenceEnabled
        saveMixSettings()
        setStatus(if (trimSilenceEnabled) "Silencio inicial eliminado · empieza con el primer sonido" else "Silencio inicial respetado")
    }

    fun toggleVocalAtTransitionEnd() {
        vocalAtTransitionEndEnabled = !vocalAtTransitionEndEnabled
        saveMixSettings()
        setStatus(if (vocalAtTransitionEndEnabled) "La voz entrante aparecerá un beat después de la transición" else "Entrada vocal automática desactivada")
    }

    fun toggleEnergyEntrySelector() {
        energyEntrySelectorEnabled = !energyEntrySelectorEnabled
        saveMixSettings()
        setStatus(
            if (energyEntrySelectorEnabled) "Entrada rítmica opcional · busca un golpe solamente en la introducción"
            else "Inicio del tema · el siguiente comienza desde su primer sonido real"
        )
    }

    fun toggleFlexibleEnergyMoment() {
        flexibleEnergyMomentEnabled = !flexibleEnergyMomentEnabled
        saveMixSettings()
        setStatus(if (flexibleEnergyMomentEnabled) "Momento energético flexible · el tiempo elegido inicia la búsqueda" else "Momento energético flexible desactivado")
    }

    fun toggleHarmonicRandom() {
        harmonicRandomEnabled = !harmonicRandomEnabled
        saveMixSettings()
        setStatus(
            if (harmonicRandomEnabled) "Orden armónico aleatorio · variedad cuidando BPM y tonalidad"
            else "Orden inteligente progresivo activado"
        )
    }

    private suspend fun audioEntryAnalysis(track: Track, detectVocal: Boolean): AudioEntryAnalysis {
        val key = selectionKey(track)
        val cached = audioEntryAnalyses[key]
        // A cached result is reused unless a vocal scan is needed and it lacks one; the rescan
        // then replaces the cache entry.
        if (cached != null && (!detectVocal || cached.vocalScanned)) return cached
        val openingWindowMillis = if (track.category.equals("Extended DJs", ignoreCase = true)) 32_000 else 8_000
        return analyzeAudioEntry(context, track.streamUrl, detectVocal, openingWindowMillis).also {
            audioEntryAnalyses[key] = it
        }
    }

    private suspend fun audioOutroAnalysis(track: Track): AudioOutroAnalysis {
        val key = selectionKey(track)
        return audioOutroAnalyses[key]
            ?: analyzeAudioOutro(context, track.streamUrl).also { audioOutroAnalyses[key] = it }
    }

    private var currentAudibleEndMillis: Int? = null
    private var tailQuietSince = 0L

    internal fun prepareCurrentOutro(track: Track) {
        val mixedKey = selectionKey(track)
        // Uses an outro already cached for this track right away; it stays null until the
        // background analysis below fills it in.
        currentAudibleEndMillis = audioOutroAnalyses[mixedKey]?.audibleEndMillis
        tailQuietSince = 0L
        scope.launch {
            val analysis = audioOutroAnalysis(track)
            // The analysis finishes later, so its result is applied only if the same track is
            // still current; a result for a track that has since been replaced is dropped.
            if (queue.getOrNull(queueIndex)?.let(::selectionKey) == mixedKey) {
                currentAudibleEndMillis = analysis.audibleEndMillis
            }
        }
    }

    internal suspend fun calculatedEntryOffset(track: Track, alignVocalForTransition: Boolean): Int {
        // The complete-track mix ignores the trim and energy settings.
        if (completeTrackMixEnabled) return audioEntryAnalysis(track, false).audibleStartMillis.coerceAtLeast(0)
        if (!energyEntrySelectorEnabled) {
            if (!trimSilenceEnabled) return 0
            val silenceEnd = audioEntryAnalysis(track, false).audibleStartMillis.coerceAtLeast(0)
            // Start 400 ms before the first sound when it lies within the first 8 s.
            return if (silenceEnd in 1..8_000) (silenceEnd - 400).coerceAtLeast(0) else 0
        }
        if (!trimSilenceEnabled) return 0
        val analysis = audioEntryAnalysis(track, true)
        val firstSound = analysis.audibleStartMillis.coerceAtLeast(0)
        val isExtended = track.category.equals("Extended DJs", ignoreCase = true)
        val openingWindow = if (isExtended) 32_000 else 8_000
        val cleanStartPreroll = 700
        val searchEnd = min(firstSound + openingWindow, openingWindow)
        val vocalStart = analysis.vocalStartMillis
        // Integer division, e.g. 128 BPM gives 468 ms; an unknown BPM uses 500 ms.
        val beatMillis = if (track.bpm > 0) 60_000 / track.bpm else 500
        // Extended tracks need 8 beats of lead, e.g. 3,840 ms at 125 BPM.
        val requiredInstrumentalLead = (if (isExtended) 8 else 1) * beatMillis
        // The instrumental cue is used only inside the opening and with enough lead before the vocal.
        val energyStart = (analysis.instrumentalStartMillis ?: analysis.instrumentalPeakMillis)
            ?.takeIf { it in firstSound..searchEnd && (vocalStart == null || it + requiredInstrumentalLead <= vocalStart) }
        if (energyStart != null) return energyStart
        // A first sound at 0 or past the opening window starts the track at 0.
        return if (firstSound in 1..openingWindow) {
            (firstSound - cleanStartPreroll).coerceAtLeast(0)
        } else {
            0
        }
    }

}
