package com.cylavo.app

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.audiofx.Equalizer
import android.os.SystemClock
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Smart Auto-DJ: crossfade step by step between the outgoing and the incoming deck,
// with optional early beat alignment and per-effect volume/EQ/brake curves.
// When the blend is done, the incoming deck becomes the active one and the
// outgoing deck is stopped.
internal suspend fun SmartDjStation.crossfadeFade(
    mixDurationMillis: Int,
    incomingStartSpeed: Float,
    incomingStarted: Ref.BooleanRef,
    incomingStartDelay: Long,
    incoming: MediaPlayer,
    station: SmartDjStation,
    incomingStartedAt: Ref.LongRef,
    incomingIsExtended: Boolean,
    beatLockActive: Boolean,
    currentBpm: Int,
    activeEffect: String,
    newIndex: Int,
    oldIndex: Int,
    vocalFadeEqualizer: Equalizer?,
    outgoingBaseSpeed: Float,
    incomingEqualizer: Equalizer?,
    incomingTrack: Track,
    incomingBpm: Int,
    equivalentIncomingBpm: Float
) {
    // About 25 ms per step, with at least one step. For example, 8000 ms gives 320 steps.
    val steps = (mixDurationMillis / 25).coerceAtLeast(1)
    // For 8000 ms this is 25 ms. A mix shorter than 25 ms runs as one step of that length, and 0
    // ms is floored to 1 ms so the delay is never zero.
    val stepDelay = (mixDurationMillis / steps).toLong().coerceAtLeast(1)
    // Throttles PlaybackParams updates to about 8 per second. With 25 ms steps the stride is 5, so
    // an update every 125 ms.
    val brakeUpdateStride = ((1000L / stepDelay / 8L).toInt()).coerceAtLeast(1)
    // Beat-phase checks run roughly every 220 ms. With 25 ms steps the stride is 8, so a check
    // every 200 ms.
    val phaseCheckStride = ((220L / stepDelay).toInt()).coerceAtLeast(1)
    var earlyPhaseCorrections = 0
    try {
        // The range is inclusive, so the last iteration has t exactly 1 and every curve lands on
        // its end value.
        for (i in 0..steps) {
            val t = i.toFloat() / steps.toFloat()
            // Smoothstep of the mix position.
            val incomingSlideT = t * t * (3f - 2f * t)

            // Start the incoming deck once its entry delay has elapsed.
            if (!incomingStarted.element && i * stepDelay >= incomingStartDelay) {
                // The started flag ensures this runs only once. If the delay outlasts the loop,
                // the deck is started after the loop instead.
                incoming.start()
                incomingBeatMeter.attach(incoming.audioSessionId)
                incomingStarted.element = true
                incomingStartedAt.element = SystemClock.elapsedRealtime()
            }

            // Early beat alignment: during the first part of the blend the incoming deck
            // is nudged toward the master's last measured beat a limited number of times.
            val phaseCorrectionWindow = if (incomingIsExtended) 0.28f else 0.56f
            if (
                beatLockActive &&
                t <= phaseCorrectionWindow &&
                i % phaseCheckStride == 0
            ) {
                val beatMs = (60_000f / currentBpm).coerceAtLeast(1f)
                val lastMasterBeat = beatMeter.lastBeatTimestamp
                val lastIncomingBeat = incomingBeatMeter.lastBeatTimestamp
                val nowTs = System.currentTimeMillis()

                // Only trust beat timestamps measured within the last second.
                if (
                    lastMasterBeat > 0L &&
                    lastIncomingBeat > 0L &&
                    nowTs - lastMasterBeat < 1000L &&
                    nowTs - lastIncomingBeat < 1000L
                ) {
                    // Folds the gap into half a beat either way. At 500 ms per beat, 730 becomes
                    // 230 and 380 becomes -120.
                    var timingError = (lastIncomingBeat - lastMasterBeat).toFloat()
                    while (timingError > beatMs / 2f) timingError -= beatMs
                    while (timingError < -beatMs / 2f) timingError += beatMs
                    // Fixed 8 ms offset applied to the folded phase error.
                    timingError -= 8f
                    val canEarlyPhaseLock = entryPointMode == "SMART" || incomingIsExtended
                    val maxInitialPhaseLockCount = if (incomingIsExtended) 2 else 3
                    if (!canEarlyPhaseLock || completeTrackMixEnabled) {
                        // Anchor measured but phase lock disabled.
                    } else if (earlyPhaseCorrections >= maxInitialPhaseLockCount) {
                        // Ya hubo suficiente alineación; no seguir alterando el deck entrante.
                    } else if (abs(timingError) > 28f) {
                        // Caps one correction at a fraction of a beat. At 120 BPM the cap is 175
                        // ms, or 90 ms when extended.
                        val maxEarlyMs = ((if (incomingIsExtended) 0.18f else 0.35f) * beatMs).toInt()
                        val emergencySeek = timingError.toInt()
                            .coerceIn(-maxEarlyMs, maxEarlyMs)
                        val current = incoming.currentPosition
                        // Clamped at 0 so the seek never targets before the track start.
                        val earlySeek = (current + emergencySeek).coerceAtLeast(0)
                        // A failed seek is ignored but still counts toward the correction limit.
                        runCatching { incoming.seekTo(earlySeek.toLong(), MediaPlayer.SEEK_CLOSEST) }
                        earlyPhaseCorrections++
                    }
                }
            }

            if (activeEffect == "FADE") {
                // Equal-power crossfade over a smootherstep curve that starts slightly late,
                // with a small headroom dip in the middle of the blend.
                val phaseT = ((t - 0.08f) / 0.88f).coerceIn(0f, 1f)
                val curveT = phaseT * phaseT * phaseT * (phaseT * (phaseT * 6f - 15f) + 10f)
                val angle = curveT * PI.toFloat() / 2.0f

                val overlapHeadroom = if (completeTrackMixEnabled) {
                    0.985f
                } else {
                    1.0f - (sin(curveT * PI.toFloat()) * 0.035f)
                }
                // At the midpoint the incoming gain is about 0.707^1.08 × 0.965 ≈ 0.66, and the
                // outgoing gain is about 0.69.
                val incomingGain = sin(angle).coerceAtLeast(0f).pow(1.08f) * overlapHeadroom
                val outgoingGain = cos(angle).coerceAtLeast(0f).pow(if (completeTrackMixEnabled) 0.94f else 0.96f) * overlapHeadroom
                setIncomingMixVolume(station, newIndex, incomingGain); setDeckVolume(oldIndex, outgoingGain)
            } else if (activeEffect == "VOICE_ONLY") {
                // The cut covers the last second of transitionMillis. With 8000 ms it starts at t
                // = 0.875. It starts at 0 when transitionMillis is 1000 or less, and at most at
                // 0.92.
                val cutStart = (1f - (1_000f / transitionMillis.toFloat())).coerceIn(0f, 0.92f)
                val cutT = if (t <= cutStart) 0f else ((t - cutStart) / (1f - cutStart)).coerceIn(0f, 1f)
                val bassFocus = (t / 0.15f).coerceIn(0f, 1f)
                val incomingGain = if (cutT == 0f) 0.72f * incomingSlideT else 0.72f + cutT * 0.28f
                setIncomingMixVolume(station, newIndex, incomingGain)
                setDeckVolume(oldIndex, 1f - cutT)
                applyVoiceOnly(vocalFadeEqualizer, bassFocus)
                if (cutT > 0f && i % brakeUpdateStride == 0) {
                    // During the final cut the outgoing deck also brakes (speed and pitch).
                    val finalRate = (outgoingBaseSpeed * (1f - 0.38f * cutT)).coerceAtLeast(0.55f)
                    val pitch = (1f - cutT * 0.28f).coerceAtLeast(0.65f)
                    runCatching {
                        val params = PlaybackParams().setSpeed(finalRate).setPitch(pitch)
                        players[oldIndex].setPlaybackParams(params)
                    }
                }
            } else if (activeEffect == "BRAKE_ENTRY") {
                // Brake Entry: the outgoing deck brakes (MediaPlayer native PlaybackParams)
                // while the incoming fades in.
                val brakeT = (t / 0.42f).coerceIn(0f, 1f)
                // The incoming deck starts at 0.16 and is full at t = 0.55. The outgoing deck is
                // already silent at t = 0.42.
                val incomingGain = 0.16f + 0.84f * (t / 0.55f).coerceIn(0f, 1f)
                setIncomingMixVolume(station, newIndex, incomingGain); setDeckVolume(oldIndex, 1f - brakeT)
                if (i % brakeUpdateStride == 0) {
                    // At a full brake the speed is 0.42 × base, with an absolute floor of 0.42.
                    // The pitch reaches 0.6.
                    val newRate = (outgoingBaseSpeed * (1f - 0.58f * brakeT)).coerceAtLeast(0.42f)
                    val pitch = (1f - 0.4f * brakeT).coerceAtLeast(0.55f)
                    runCatching {
                        val params = PlaybackParams().setSpeed(newRate).setPitch(pitch)
                        players[oldIndex].setPlaybackParams(params)
                    }
                }
            } else if (activeEffect == "VOCAL_FADE" || activeEffect == "EQ") {
                val vt = ((t - 0.75f) / 0.25f).coerceIn(0f, 1f)
                // Both branches give 0.12 at t = 0.75, so the gain has no jump there.
                val incomingGain = if (t < 0.75f) 0.12f * (t / 0.75f) else 0.12f + vt * 0.88f

                setIncomingMixVolume(station, newIndex, incomingGain); setDeckVolume(oldIndex, 1f - vt)
                if (activeEffect == "VOCAL_FADE") {
                    applyVocalFade(vocalFadeEqualizer, vt)
                } else {
                    applyEqBlend(vocalFadeEqualizer, vt)
                    applyEqEntrance(incomingEqualizer, vt)
                }
            } else if (activeEffect == "SHORT_BRAKE") {
                // Short brake:
                //  - Incoming: gain suave proporcional a t hasta 0.12 antes de que arranque la
                //    fase de corte del outgoing, y entonces salto a 0.12 + 0.88·vt para que el
                //    outgoing pueda sangrar a 0.
                //  - Outgoing: gain 1 - vt and, in the last quarter, speed and pitch drop
                //    down to fixed lower limits, like a real turntable brake.
                val vt = ((t - 0.75f) / 0.25f).coerceIn(0f, 1f)
                val incomingGain = if (t < 0.75f) 0.12f * (t / 0.75f) else 0.12f + 0.88f * vt

                setIncomingMixVolume(station, newIndex, incomingGain); setDeckVolume(oldIndex, 1f - vt)
                // The brake only starts when vt starts rising, in the last quarter.
                if (i % brakeUpdateStride == 0 && t >= 0.75f) {
                    val newRate = (outgoingBaseSpeed * (1f - 0.46f * vt)).coerceAtLeast(0.52f)
                    val pitch = (1f - 0.27f * vt).coerceAtLeast(0.7f)
                    runCatching {
                        val params = PlaybackParams().setSpeed(newRate).setPitch(pitch)
                        players[oldIndex].setPlaybackParams(params)
                    }
                }
            } else {
                // Professional Sound Transitions: outgoing fades out, incoming enters.
                val angle = t * PI.toFloat() / 2f
                // Dips to 0.86 at mid-mix, where both decks sit near 0.61.
                val levelGuard = 1f - (sin(t * PI.toFloat()) * 0.14f)
                val incomingGain = sin(angle) * levelGuard
                val outgoingGain = sin((1f - t) * PI.toFloat() / 2f) * levelGuard
                val finalOutgoingGain = when (activeEffect) {
                    "ECHO" -> outgoingGain * (0.70f + (abs(sin(t * PI.toFloat() * 10f)) * 0.30f))
                    "DISSOLVE" -> outgoingGain * (if ((i / 2) % 2 == 0) 1f else 0.48f)
                    else -> outgoingGain
                }
                setIncomingMixVolume(station, newIndex, incomingGain)
                setDeckVolume(oldIndex, finalOutgoingGain)
                // Filter sweep on the outgoing deck.
                if (activeEffect == "FILTER") {
                    applyFilterSweep(vocalFadeEqualizer, incomingSlideT)
                }
            }
            // If the coroutine is cancelled here, the finally block still releases the equalizers,
            // but the handoff below is skipped.
            delay(stepDelay)
        }
    } finally {
        runCatching { vocalFadeEqualizer?.release() }
        runCatching { incomingEqualizer?.release() }
        incomingBeatMeter.release()
    }
    if (!incomingStarted.element) {
        incoming.start()
        incomingStartedAt.element = SystemClock.elapsedRealtime()
    }
    // Handoff: stop the outgoing deck and make the incoming deck the active one.
    runCatching { players[oldIndex].stop(); players[oldIndex].reset() }
    // Once the entry at queueIndex is removed, index 0 is treated as the current track when the
    // title is read below.
    active = newIndex; queue.removeAt(queueIndex); queueIndex = 0; transitioning = false
    currentTrackStartedAt = incomingStartedAt.element
    prepareCurrentOutro(incomingTrack)
    beatMeter.attach(incoming.audioSessionId)
    // Cleared so that prepareNext below prepares the following track from scratch.
    nextPrepared = false; nextPreparing = false; preparedQueueIndex = -1; preparedTransitionDurationMillis = 0
    markTrackStarted(incomingTrack)
    currentTitle = queue[queueIndex].title
    // ensureUpcomingTrack guards the queueIndex + 1 lookup.
    nextTitle = if (ensureUpcomingTrack()) queue[queueIndex+1].title else "No quedan canciones pendientes"
    visualBpm = incomingBpm
    // Refresca la notificación con el título nuevo.
    AutoMixPlaybackService.start(context, currentTitle)
    // The master BPM follows the incoming track's equivalent BPM when it is known.
    masterBpm = if (equivalentIncomingBpm > 0f) equivalentIncomingBpm.toInt() else masterBpm
    status = if (incomingBpm > 0) "${mixPreset} · ${transitionEffectLabel(if (crossfaderFxEnabled) transitionEffectMode else "FADE").uppercase(Locale.ROOT)} · TEMPO ORIGINAL $incomingBpm BPM" else "${mixPreset} · ${transitionEffectLabel(if (crossfaderFxEnabled) transitionEffectMode else "FADE").uppercase(Locale.ROOT)} · BPM pendiente"
    prepareNext(); monitorPlayback()
    // Captured now so the launched coroutine receives the generation at handoff time.
    val handoffGeneration = playbackGeneration
    scope.launch {
        crossfadeHandoff(handoffGeneration, station, newIndex, incomingStartSpeed, incoming)
    }
}

private fun setIncomingMixVolume(station: SmartDjStation, newIndex: Int, volume: Float) {
    station.setDeckVolume(newIndex, volume)
}
