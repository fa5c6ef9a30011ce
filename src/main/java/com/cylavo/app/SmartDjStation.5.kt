package com.cylavo.app

import java.util.Locale

class SmartDjStation {
    private var transitionMillis: Int = 0
    private var masterBpm: Int = 0
    private var queueIndex: Int = 0
    private var queue: List<Track> = emptyList()
    private var preparedTransitionDurationMillis: Int = 0

    internal suspend fun calculatedIncomingStartDelay(
        track: Track,
        startOffset: Int,
    ): Int {
        if (!vocalAtTransitionEndEnabled && !usesInstrumentalShortMix()) return 0
        val analysis = audioEntryAnalysis(track, detectVocal = true)
        val audibleStart = analysis.audibleStartMillis.coerceAtLeast(0)
        val targetBpm = masterBpm.takeIf { it > 0 } ?: track.bpm
        val activeBpm = equivalentBpmForMatch(track.bpm, targetBpm)
        val tempoRatio =
            if (targetBpm > 0 && activeBpm > 0f) targetBpm / activeBpm else 1f
        // Tempo correction applies only within ±6%, and only when beat mixing is on. Larger ratios
        // are treated as unstretched.
        val tempoSafeRatio = if (beatMixEnabled && tempoRatio in 0.94f..1.06f) tempoRatio else 1f
        val beatMs = if (targetBpm > 0) 60_000f / targetBpm.toFloat() else 500f
        val fade = activeTransitionDuration().toFloat()
        // An instrumental short mix only delays the entry when the vocal should land at the transition end.
        if (usesInstrumentalShortMix() && !vocalAtTransitionEndEnabled) return 0
        // With neither a vocal start nor an energy peak there is no target, so the entry is not
        // delayed.
        val targetAudioStart = analysis.vocalStartMillis ?: analysis.energyPeakMillis ?: return 0
        val targetIsVocal = analysis.vocalStartMillis != null
        val targetOffset = (targetAudioStart - audibleStart).coerceAtLeast(0)
        val adjustedOffset = targetOffset / tempoSafeRatio
        // Measured from the prepared start offset rather than the audible start, so silence
        // skipped by the offset does not delay the entry.
        val adjustedPreparedOffset = (targetAudioStart - startOffset).coerceAtLeast(0) / tempoSafeRatio
        // An entry point within 1.5 beats counts as immediate, which shortens the blend by one
        // beat.
        val turnsPicksUpImmediately = adjustedOffset <= beatMs * 1.5f
        val blend = when {
            targetIsVocal -> fade + beatMs
            turnsPicksUpImmediately -> (fade - beatMs).coerceAtLeast(0f)
            else -> fade
        }
        // Example with a 6000 ms fade, 120 BPM (500 ms beat), a vocal and a 2000 ms prepared
        // offset: 6500 - 2000 gives a 4500 ms delay.
        return (blend - adjustedPreparedOffset)
            .toInt()
            .coerceAtLeast(0)
    }

    internal suspend fun calculatedPreparedTransitionDuration(
        track: Track,
        startOffset: Int,
    ): Int {
        val base = activeTransitionDuration()
        if (!usesInstrumentalShortMix()) return base
        val analysis = audioEntryAnalysis(track, detectVocal = true)
        val targetBpm =
            masterBpm.takeIf { it > 0 } ?: queue.getOrNull(queueIndex)?.bpm ?: 0
        val incomingBpm = equivalentBpmForMatch(track.bpm, targetBpm)
        val tempoRatio =
            if (targetBpm > 0 && incomingBpm > 0f) targetBpm / incomingBpm else 1f
        val beatMs = if (targetBpm > 0) 60_000f / targetBpm.toFloat() else 500f
        // Four beats, clamped to 1800–3200 ms. At 120 BPM this is 2000 ms, and at the 500 ms
        // fallback beat it is also 2000 ms.
        val musicalFloor = (beatMs * 4f).toInt().coerceIn(1_800, 3_200)
        val tempoLimited =
            if (tempoRatio in 0.94f..1.06f) base else musicalFloor
        val vocalLimited = analysis.vocalStartMillis
            ?.let { (it - startOffset - 80).coerceAtLeast(musicalFloor) }
            ?: base
        // The floor wins even when base is shorter than it.
        return minOf(base, tempoLimited, vocalLimited).coerceAtLeast(musicalFloor)
    }

    /**
     * FADE is stretched to at least 6000 ms. Other effects keep the configured length.
     */
    private fun activeTransitionDuration(effect: String? = null): Int = when {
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

    private fun playDurationLabel(): String = when (playDurationMode) {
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
            setStatus("Inicia el DJ antes de usar Mezclar ahora")
        } else if (queue.size < 2) {
            setStatus("Necesitas al menos dos canciones para mezclar")
        } else if (shouldPresentUpcomingTrack()) {
            setStatus("Asistente DJ · preparando la presentación del siguiente tema")
            advanceWithoutFade()
        } else {
            setStatus("Transición automática al canal: $nextTitle")
            requestBeatAlignedCrossfade()
        }
    }

    private fun transitionModeLabel(): String = when (transitionMode) {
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
        if (incomingBpm <= 0 || targetBpm <= 0) return incomingBpm.toFloat()
        // Picks whichever of half, original or double tempo lies nearest the target. For example,
        // 65 BPM against 128 gives 32.5, 65 and 130, so 130 is used.
        return listOf(incomingBpm / 2f, incomingBpm.toFloat(), incomingBpm * 2f)
            .minByOrNull { kotlin.math.abs(it - targetBpm) } ?: incomingBpm.toFloat()
    }

    internal fun calculatedTransitionMillis(bpm: Int): Int {
        val beat = if (bpm > 0) 60_000f / bpm else 500f
        // Automatic mode uses 32 beats clamped to 8–18 s. At 120 BPM that is 16000 ms.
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
        // Very fast tempos are floored, so 1 beat at 300 BPM (200 ms) becomes 250 ms.
        return millis.toInt().coerceAtLeast(250)
    }

}
