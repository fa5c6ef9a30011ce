/*
 * Crossfades from the playing radio player to the queued one, then moves the queued player,
 * loudness enhancer, attenuation and audible end into the current slots and clears the queue. It
 * then refreshes the duration label, beat meter and playback service, and prepares the next
 * recommendation.
 */
package com.cylavo.app

import android.media.MediaPlayer
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

internal suspend fun DemoPlayer.crossfadeRadio(
    fadeMs: Int,
    next: MediaPlayer,
    nextIndex: Int,
    nextTrack: Track,
    old: MediaPlayer,
) {
    // One step per 40 ms, with at least 20 steps: fadeMs 4000 gives 100 steps, while fadeMs 400
    // still gives 20, so the fade takes about 0.8 s.
    val steps = (fadeMs / 40).coerceAtLeast(20)
    for (step in 0..steps) {
        val progress = step.toFloat() / steps
        // Smootherstep easing, then mapped onto a slightly skewed equal-power curve.
        val eased = progress * progress * progress * (progress * (progress * 6f - 15f) + 10f)
        val angle = eased * (PI / 2.0).toFloat()
        val oldVolume = cos(angle).pow(0.94f) * 0.985f
        // At progress 0.5 both curves start from about 0.707, which gives roughly 0.711 for the
        // old player and 0.678 for the next one.
        val nextVolume = sin(angle).pow(1.08f) * 0.985f
        setRadioVolume(old, oldVolume, currentAttenuation)
        setRadioVolume(next, nextVolume, queuedAttenuation)
        delay(40)
    }
    runCatching { old.pause(); old.release() }
    runCatching { loudnessEnhancer?.release() }
    mediaPlayer = next
    loudnessEnhancer = queuedLoudnessEnhancer
    currentAttenuation = queuedAttenuation
    currentAudibleEndMillis = queuedAudibleEndMillis
    queuedPlayer = null
    queuedIndex = null
    queuedPrepared = false
    queuedLoudnessEnhancer = null
    queuedAudibleEndMillis = null
    currentIndex = nextIndex
    prepared = true
    isLoading = false
    // If audio focus was lost during the fade, the new track is left paused instead of playing.
    isPlaying = !pausedByAudioFocus
    crossfading = false
    if (pausedByAudioFocus) runCatching { if (next.isPlaying) next.pause() }
    durationLabel = formatTime(runCatching { next.duration }.getOrDefault(0))
    beatMeter.attach(next.audioSessionId)
    PersonalDjMemory.recordPlay(context, personalProfile, nextTrack)
    AutoMixPlaybackService.start(context, nextTrack.title, artist = nextTrack.artist, coverUrl = nextTrack.coverUrl, durationMs = runCatching { next.duration.toLong() }.getOrDefault(0L), positionMs = runCatching { next.currentPosition.toLong() }.getOrDefault(0L))
    // After the bump, callbacks that captured the previous generation return early.
    playbackGeneration += 1
    val generation = playbackGeneration
    planRadioRecommendation()
    prepareRadioRecommendation(generation)
}
