package com.cylavo.app

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.audiofx.Equalizer
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Crossfade between two decks and the equalizer helpers that shape the tone of
// the incoming and outgoing tracks during a transition.
class SmartDjStation(
    private val scope: CoroutineScope,
    private var queue: List<Track>,
    startIndex: Int,
    private val onTrackChanged: (Track, Track?) -> Unit
) {
    private var players = Array(2) { MediaPlayer() }
    private val incomingBeatMeter = AudioBeatMeter()

    private var active = 0
    /**
     * The queue must not be empty: with no tracks, lastIndex is -1 and coerceIn(0, -1) throws.
     */
    private var queueIndex = startIndex.coerceIn(0, queue.lastIndex)
    private var masterBpm = 0

    private var transitioning = false
    private var transitionJob: Job? = null

    private var nextPrepared = false
    private var nextPreparing = false
    private var preparedQueueIndex = -1
    private var preparedIncomingStartDelayMillis = 0

    private fun crossfade() {
        if (!ensureUpcomingTrack()) {
            transitioning = false
            return
        }

        val outgoingIndex = active
        // There are only two decks, so 1 - active always names the other one.
        val incomingIndex = 1 - active
        val futureIndex = queueIndex + 1
        val incoming = players[incomingIndex]

        // The preloaded deck must hold exactly the track after the current one. Otherwise this
        // call only starts preparation and returns, and crossfade has to run again once it is
        // ready.
        if (!nextPrepared || preparedQueueIndex != futureIndex) {
            transitioning = false
            setStatus("Preparando la siguiente canción sin cortar el audio…")
            prepareNext()
            return
        }

        // La siguiente canción nunca debe entrar más allá de 15 s: si la precarga ya
        // avanzó, se descarta y se prepara de nuevo desde el inicio.
        val preparedIncomingPosition = runCatching { incoming.currentPosition }.getOrDefault(0)
        // The position is in milliseconds, so a preloaded deck that has already played past 15 s
        // is reset and prepared again.
        if (preparedIncomingPosition > 15_000) {
            transitioning = false
            nextPrepared = false
            nextPreparing = false
            preparedQueueIndex = -1
            runCatching { incoming.reset() }
            setStatus("Entrada avanzada rechazada (${formatMixTime(preparedIncomingPosition)}) · preparando desde el inicio…")
            prepareNext()
            return
        }

        try {
            val incomingTrack = queue[futureIndex]
            val extendedMix = incomingTrack.category.equals("Extended DJs", true)

            val targetBpm = if (masterBpm > 0) masterBpm else queue[queueIndex].bpm
            val incomingDeclaredBpm = incomingTrack.bpm
            val incomingMatchBpm = equivalentBpmForMatch(incomingDeclaredBpm, targetBpm)
            // For example, a master at 128 and a track at 124 give a ratio of about 1.032. That is
            // outside the 3 % tempoCompatible window but inside the 6 % beat-match window.
            val ratio = if (targetBpm > 0 && incomingMatchBpm > 0f) targetBpm.toFloat() / incomingMatchBpm.toFloat() else 1f
            val tempoCompatible = ratio in 0.97f..1.03f
            val safeBeatMatch = !completeTrackMixEnabled &&
                targetBpm > 0 &&
                ratio in 0.94f..1.06f &&
                (beatMixEnabled || tempoCompatible || (extendedMix && ratio in 0.94f..1.06f))
            // Modo canción completa: la mezcla no ajusta el tempo.
            val mixSpeed = if (!completeTrackMixEnabled && safeBeatMatch) ratio else 1f
            runCatching {
                // Pitch stays at 1, so any speed change alters tempo without transposing.
                incoming.playbackParams = PlaybackParams().setSpeed(mixSpeed).setPitch(1f)
            }

            // Entrada desde el inicio: solo se rebobina si no está activado el recorte de silencio.
            if (entryPointMode == "START" && !trimSilenceEnabled) {
                runCatching { incoming.seekTo(0) }
            }
            // The incoming deck is muted before it can start, so its first audible level comes
            // from the fade loop.
            setDeckVolume(incomingIndex, 0f)

            val effectiveTransitionEffect = if (completeTrackMixEnabled || !crossfaderFxEnabled) {
                // La canción completa necesita una salida limpia, sin efectos de transición.
                "FADE"
            } else {
                transitionEffectMode
            }
            val transitionDuration = activeTransitionDuration(effectiveTransitionEffect)

            // Retardo de entrada preparado, limitado a la duración de la transición.
            val incomingStartDelayMillis = preparedIncomingStartDelayMillis.coerceIn(0, transitionDuration).toLong()
            var incomingStarted = false
            var incomingStartedAt = 0L
            // With no entry delay, the incoming deck starts before the loop, and the
            // background-bed branch never runs.
            if (incomingStartDelayMillis == 0L) {
                incoming.start()
                incomingBeatMeter.attach(incoming.audioSessionId)
                incomingStarted = true
                incomingStartedAt = SystemClock.elapsedRealtime()
            }
            setStatus(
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
            )

            // Filtros DJ por bandas sobre la sesión de audio de cada reproductor. Son
            // opcionales: si el equipo no los soporta, el fundido sigue.
            val needsBandFx = setOf("VOCAL_FADE", "EQ", "VOICE_ONLY", "BRAKE_ENTRY", "FILTER").contains(effectiveTransitionEffect)
            // Equalizers may be null when the device refuses them, and every apply helper then
            // does nothing. Only the EQ effect shapes the incoming deck.
            val outEq = if (needsBandFx) createVocalFadeEqualizer(players[outgoingIndex]) else null
            val inEq = if (effectiveTransitionEffect == "EQ") createVocalFadeEqualizer(incoming) else null

            // The outgoing speed is captured before the ramp changes it, so it can be restored
            // after the loop.
            val outgoingStartSpeed = runCatching { players[outgoingIndex].playbackParams.speed }.getOrDefault(1f)

            transitionJob = scope.launch {
                val steps = 30
                // A marker of -1 makes the waiting deck's bed volume (t + 1) / 2, which is already
                // 0.5 at t = 0 and reaches 1 at t = 1.
                val backgroundBedMarker = if (incomingStarted) 0.35f else -1f
                repeat(steps + 1) { step ->
                    val t = step / steps.toFloat()
                    // This is a smoothstep curve: t = 0.25 gives about 0.156 and t = 0.5 gives
                    // 0.5. Outgoing volume always follows it, while FADE brings the incoming deck
                    // in linearly.
                    val smooth = t * t * (3f - 2f * t)
                    val incomingShape = if (effectiveTransitionEffect == "FADE") t else smooth
                    val outgoingVolume = 1f - smooth
                    val incomingVolume = incomingShape

                    setDeckVolume(outgoingIndex, outgoingVolume)
                    // A delayed entry starts on the first step whose t reaches delay / duration.
                    // For example, 3000 ms of a 6000 ms transition starts at step 15.
                    if (!incomingStarted && t >= incomingStartDelayMillis.toFloat() / transitionDuration) {
                        incoming.start()
                        incomingBeatMeter.attach(incoming.audioSessionId)
                        incomingStarted = true
                        incomingStartedAt = SystemClock.elapsedRealtime()
                    }
                    if (incomingStarted) {
                        setDeckVolume(incomingIndex, incomingVolume)
                    } else if (!completeTrackMixEnabled && t >= backgroundBedMarker) {
                        // Volumen previo del siguiente deck mientras espera su entrada.
                        setDeckVolume(incomingIndex, (t - backgroundBedMarker) / (1f - backgroundBedMarker))
                    }

                    if (incomingStarted) {
                        if (effectiveTransitionEffect == "FILTER") {
                            applyFilterSweep(outEq, t)
                            applyFilterSweep(inEq, t)
                        } else applyVocalFade(outEq, t)
                    }

                    // Rampa de velocidad: la salida frena en la primera parte de la
                    // transición y la entrada alcanza su tempo en unos 45 ms.
                    val regionEnd = 0.36f
                    // Once t passes 0.36, rampS is 1 and the outgoing speed target becomes zero.
                    // Failures here are swallowed by runCatching.
                    val rampT = (t / regionEnd).coerceIn(0f, 1f)
                    val rampS = rampT * rampT * (3f - 2f * rampT)
                    val elapsedFromEntry = if (incomingStartedAt > 0L) {
                        SystemClock.elapsedRealtime() - incomingStartedAt
                    } else 0L
                    // Steps are usually far longer than 45 ms, so the incoming deck normally
                    // reaches mixSpeed on the step after it starts.
                    val entryT = (elapsedFromEntry / 45f).coerceIn(0f, 1f)
                    val entryS = entryT * entryT * (3f - 2f * entryT)
                    runCatching {
                        if (mixSpeed != 1f && incomingStarted) {
                            players[outgoingIndex].playbackParams =
                                PlaybackParams().setSpeed(outgoingStartSpeed * (1f - rampS))
                            players[incomingIndex].playbackParams =
                                PlaybackParams().setSpeed(1f + (mixSpeed - 1f) * entryS)
                        }
                    }
                    // EQ de salida y cama instrumental de la entrada, salvo en el filter sweep.
                    if (effectiveTransitionEffect != "FILTER") {
                        applyOutgoingMixBed(outEq, t)
                        applyInstrumentalBed(inEq, t)
                    }
                    // This is integer division: 6000 ms / 30 gives 200 ms per step. With 31
                    // iterations, the transition lasts slightly longer than transitionDuration.
                    delay((transitionDuration / steps).toLong())
                }

                // This restores the captured speed, clamped to 0.5–2, so the reused deck does not
                // keep the ramped value.
                runCatching {
                    players[outgoingIndex].playbackParams =
                        PlaybackParams().setSpeed(outgoingStartSpeed.coerceIn(0.5f, 2f))
                }
                releaseTransitionEqualizers(outEq, inEq)
                // Detiene el deck de salida al terminar la transición.
                pause(outgoingIndex)

                // Decks are swapped only after the outgoing one is paused.
                active = incomingIndex
                queueIndex = futureIndex
                // masterBpm is set only once, by the first completed transition. Later tracks are
                // matched against that tempo, not against each other.
                masterBpm = if (masterBpm <= 0) {
                    if (incomingDeclaredBpm > 0) incomingDeclaredBpm else targetBpm.takeIf { it > 0 } ?: incomingTrack.bpm
                } else masterBpm
                // futureIndex is at least 1, so this always refers to the track that just
                // finished.
                queue[queueIndex - 1].let { previous ->
                    if (previous.audioUrl.isNotBlank()) PlayableTrackResolver.forget(previous)
                }
                onTrackChanged(incomingTrack, queue.getOrNull(queueIndex + 1))
                // The preparation state is cleared before prepareNext, so the track after the new
                // current one gets preloaded.
                nextPrepared = false
                preparedQueueIndex = -1
                preparedIncomingStartDelayMillis = 0
                transitioning = false
                prepareNext()
            }
        } catch (_: Throwable) {
            transitioning = false
            advanceWithoutFade()
        }
    }

    private fun createVocalFadeEqualizer(player: MediaPlayer): Equalizer? = try {
        // Priority 0 is used. Any failure, such as an unsupported effect or an invalid session,
        // returns null, and the crossfade continues without band effects.
        Equalizer(0, player.audioSessionId).apply { enabled = true }
    } catch (_: Throwable) {
        null
    }

    /*
     * Fade vocal por bandas. No es un sidechain real; recorta el rango medio
     * (300 Hz – 4,5 kHz) para reducir la sensación de “voz encima de otra voz”.
     */
    private fun applyVocalFade(equalizer: Equalizer?, t: Float) {
        equalizer ?: return
        try {
            val range = equalizer.bandLevelRange
            val minLevel = range[0].toInt()
            // Levels are in millibels, so -900 is -9 dB at t = 1, clamped to the device minimum.
            // Centre frequencies are in milliHertz, so 300_000 is 300 Hz.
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
    private fun applyVoiceOnly(equalizer: Equalizer?, t: Float) {
        equalizer ?: return
        try {
            val range = equalizer.bandLevelRange
            val minLevel = range[0].toInt()
            // At t = 1, bands outside the voice range reach -15 dB, limited by the device range.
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
            // At t = 0.85, voicePresence is 0.5, which gives a -750 mB cut. From t = 1 there is no
            // cut.
            val voicePresence = (1f - ((t - 0.70f) / 0.30f)).coerceIn(0f, 1f)
            // At t = 0.51, drop is 0.5, so the lows sit at -550 mB.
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
            // At t = 0.55, bass is 0.5, giving -600 mB. body stays at 0 until t = 0.72.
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
    private fun applyFilterSweep(equalizer: Equalizer?, t: Float) {
        equalizer ?: return
        try {
            val range = equalizer.bandLevelRange
            val minLevel = range[0].toInt()
            for (band in 0 until equalizer.numberOfBands) {
                val frequency = equalizer.getCenterFreq(band.toShort())
                val weight = when {
                    // At t = 1, the cuts are -1500 mB above 5 kHz, -1050 mB from 1.5 kHz, and -180
                    // mB below that.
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
    private fun applyEqBlend(equalizer: Equalizer?, t: Float) {
        equalizer ?: return
        try {
            val range = equalizer.bandLevelRange
            val minLevel = range[0].toInt()
            for (band in 0 until equalizer.numberOfBands) {
                val frequency = equalizer.getCenterFreq(band.toShort())
                // At t = 1, the mids are cut by -350 mB and everything else by -800 mB.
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
    private fun applyEqEntrance(equalizer: Equalizer?, t: Float) {
        equalizer ?: return
        try {
            val range = equalizer.bandLevelRange
            val minLevel = range[0].toInt()
            for (band in 0 until equalizer.numberOfBands) {
                val index = band.toShort()
                val frequency = equalizer.getCenterFreq(index)
                val targetCut = when {
                    frequency < 300_000 -> -1200f
                    // The centre here extends to 5 kHz, wider than the 4.5 kHz voice range used by
                    // the other helpers.
                    frequency in 300_000..5_000_000 -> -350f
                    else -> -1200f
                }
                val level = (targetCut * (1f - t)).toInt().coerceAtLeast(minLevel)
                equalizer.setBandLevel(index, level.toShort())
            }
        } catch (_: Throwable) {
        }
    }

}
