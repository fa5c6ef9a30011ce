package com.cylavo.app

import android.media.MediaPlayer
import android.os.SystemClock
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SmartDjStation(private val scope: CoroutineScope) {
    private var players = arrayOf(MediaPlayer(), MediaPlayer())
    private val beatMeter = AudioBeatMeter()
    private var active = 0
    private var queue: List<Track> = emptyList()
    private var queueIndex = 0
    private var masterBpm = 0
    private var transitioning = false

    /**
     * Waits for a musically good moment, then always calls crossfade: either on an accepted beat
     * or when the search deadline passes. The transitioning flag is set here but never cleared in
     * this method.
     */
    private fun requestBeatAlignedCrossfade(
        message: String,
        useFlexibleEnergyWindow: Boolean,
        finalOutroSearchMillis: Long? = null,
    ) {
        // Blocks a second request while a transition is pending, so two crossfades cannot overlap.
        if (transitioning || !ensureUpcomingTrack()) return
        if (shouldPresentUpcomingTrack()) {
            setStatus("Asistente DJ · esperando el final para presentar el siguiente tema")
            return
        }
        transitioning = true
        val bpm = masterBpm.takeIf { it > 0 } ?: queue.getOrNull(queueIndex)?.bpm?.takeIf { it > 0 } ?: 0
        // For example, 120 BPM gives a 500 ms beat. An unknown tempo (0) gives 1 ms and skips the
        // beat search below.
        val beatMs = if (bpm > 0) (60_000f / bpm).toLong().coerceAtLeast(1L) else 1L
        setStatus(if (beatMixEnabled && bpm > 0) message else "Mezclando ahora…")
        scope.launch {
            val autoShortPhraseWindow = playDurationMode == "AUTO_SHORT" && useFlexibleEnergyWindow
            val incomingBpm = queue.getOrNull(queueIndex + 1)?.bpm ?: 0
            val incomingEquivalent = equivalentBpmForMatch(incomingBpm, bpm)
            // The tempos count as matching when they differ by no more than ±1.5%.
            val sameEquivalentTempo = bpm > 0 &&
                incomingEquivalent > 0f &&
                (bpm / incomingEquivalent) in 0.985f..1.015f
            if ((beatMixEnabled || autoShortPhraseWindow || sameEquivalentTempo) && bpm > 0) {
                var lastBeat = beatMeter.beat
                val smartFlexibleWindow = entryPointMode == "SMART" &&
                    !completeTrackMixEnabled &&
                    flexibleEnergyMomentEnabled &&
                    useFlexibleEnergyWindow
                val completeTrackMix = completeTrackMixEnabled
                // If the player throws, 0 ms remain, so the phrase wait collapses to 0.
                val remainingMs = runCatching { players[active].duration - players[active].currentPosition }
                    .getOrDefault(0)
                // Time left before the planned transition must start, with a 350 ms margin.
                val safePhraseWaitMs = (remainingMs - plannedTransitionDuration() - 350)
                    .coerceAtLeast(0)
                    .toLong()
                    .coerceAtMost(if (autoShortPhraseWindow) 30_000L else 12_000L)
                val preferredSearchMs = if (autoShortPhraseWindow || smartFlexibleWindow) {
                    safePhraseWaitMs
                } else if (!completeTrackMix) {
                    // This covers 16 beats, kept within 4–10 s and never longer than the safe
                    // wait. At 120 BPM that is 8000 ms.
                    min(safePhraseWaitMs, (beatMs * 16L).coerceIn(4_000L, 10_000L))
                } else {
                    (beatMs * 5L / 4L).coerceIn(220L, 750L)
                }
                // A requested final-outro search is capped at 750 ms.
                val searchMs = finalOutroSearchMillis?.let { requested ->
                    min(preferredSearchMs, requested.coerceIn(0L, 750L))
                } ?: preferredSearchMs
                val deadline = SystemClock.elapsedRealtime() + searchMs
                // The peak decays by 0.4% per poll, so the quiet threshold follows recent vocal
                // level.
                var recentVocalPeak = 0.12f
                var sawVocal = false
                var quietPhraseSince = 0L
                var quietPhraseDetected = false
                while (SystemClock.elapsedRealtime() < deadline) {
                    val now = SystemClock.elapsedRealtime()
                    val spectrum = beatMeter.spectrum
                    // Bins 10 to 34 are averaged (subList excludes 35). Shorter spectra fall back
                    // to overall energy.
                    val upperBass = spectrum
                        .takeIf { it.size >= 36 }
                        ?.subList(10, 35)
                        ?.average()
                        ?.toFloat()
                        ?: beatMeter.energy
                    recentVocalPeak = max(upperBass, recentVocalPeak * 0.996f)
                    val vocalActive = upperBass >= max(
                        0.15f,
                        beatMeter.bass * 0.55f,
                    ) && beatMeter.energy >= 0.15f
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
                        // Quiet must last 280 ms without a break, and any vocal frame restarts it.
                        // Once detected, it stays set for the rest of the search.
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
                    // Downbeat rules run only once per new beat from the meter, not on every poll.
                    if (latestBeat != lastBeat) {
                        lastBeat = latestBeat
                        // This recovers the search start time from the deadline.
                        val elapsedSinceStart = now - (deadline - searchMs)
                        val strongDownbeat = beatMeter.bass >= max(0.28f, beatMeter.energy * 1.05f)
                        val phraseDownbeat = beatMeter.energy >= 0.22f && beatMeter.bass >= max(0.26f, beatMeter.energy)
                        val downbeatAfterPhrase = quietPhraseDetected && beatMeter.bass >= max(0.2f, beatMeter.energy * 0.78f)
                        // Instrumental beats count only if no vocal was heard and two beats have
                        // passed. At 500 ms per beat that means 1000 ms.
                        val canAcceptInstrumentalBeat = !sawVocal && elapsedSinceStart >= beatMs * 2L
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
        requestBeatAlignedCrossfade(message, useFlexibleEnergyWindow = true)
    }

    /**
     * Snaps to the nearest beat multiple. For example, 1300 ms at 120 BPM rounds 2.6 beats to 3,
     * giving 1500 ms.
     */
    private fun closestBeatTime(targetMs: Int, bpm: Int): Long {
        if (bpm <= 0) return targetMs.toLong()
        val beatMs = 60_000.0 / bpm
        val nearestBeat = kotlin.math.round(targetMs / beatMs)
        return (nearestBeat * beatMs).toLong().coerceAtLeast(0L)
    }

    /**
     * Lower values are better. The result is 0 for the same key, 2 for the same Camelot number, 3
     * for a neighbour in the same mode (12 and 1 are adjacent), 5 if a key is blank, and 10
     * otherwise.
     */
    private fun harmonicKeyPenalty(previousKey: String, candidateKey: String): Int {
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
            val wheelDistance = minOf(distance, 12 - distance)
            when {
                previousNumber == candidateNumber -> return 2
                previousMode == candidateMode && wheelDistance == 1 -> return 3
            }
        }
        return 10
    }

    /**
     * Lower values mean a better mix. The total is the genre penalty (0 or 14), plus the tempo
     * penalty (0–70), plus three times the key penalty (0–30).
     */
    private fun mixCompatibilityScore(previous: Track, candidate: Track): Int {
        val genrePenalty = when {
            candidate.genre.equals(previous.genre, ignoreCase = true) -> 0
            else -> 14
        }
        val bpmPenalty = if (candidate.bpm <= 0 || previous.bpm <= 0) {
            24
        } else {
            val equivalent = equivalentBpmForMatch(candidate.bpm, previous.bpm)
            val tempoDifference = if (equivalent <= 0f) {
                1f
            } else {
                // For example, 128 against an equivalent of 126 gives about 0.016, which scores 4.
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

}
