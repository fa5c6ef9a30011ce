/*
 * Prepares the following radio track on a queued MediaPlayer while measuring its audible start and
 * its outro end. The player is stored in queuedPlayer before it is prepared, and the generation
 * and identity checks make stale preparations and callbacks drop out. queuedPrepared becomes true
 * only once the player is muted and positioned.
 */
package com.cylavo.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun DemoPlayer.prepareRadioNext(
    scope: CoroutineScope,
    generation: Int,
    nextIndex: Int,
    nextTrack: Track,
) {
    val nextAudibleStart = runCatching {
        context.analyzeAudioEntry(nextTrack.streamUrl, false).audibleStartMillis
    }.getOrDefault(0)
    val outroAnalysis = scope.async { analyzeRadioOutro(nextTrack) }
    // Stop if playback moved on, or another next track was chosen, while the entry analysis ran.
    if (generation != playbackGeneration || radioNextIndex != nextIndex) return

    val candidate = radioPlayer().also {
        queuedPlayer = it
        queuedIndex = nextIndex
        queuedPrepared = false
    }
    try {
        candidate.setDataSource(nextTrack.streamUrl)
        candidate.setOnPreparedListener { preparedPlayer ->
            if (generation != playbackGeneration || queuedPlayer != preparedPlayer) return@setOnPreparedListener
            // The gain is clamped to -12..6 dB, so a track asking for 9 dB gets 6.
            val gainDb = nextTrack.normalizationGainDb.coerceIn(-12f, 6f)
            queuedLoudnessEnhancer = attachLoudnessGain(preparedPlayer, gainDb)
            queuedAttenuation = normalizationAttenuation(gainDb)
            // A start later than 100 ms is skipped by seeking first, and the queue counts as ready
            // only after that seek completes.
            if (nextAudibleStart > 100) {
                preparedPlayer.setOnSeekCompleteListener { completedPlayer ->
                    completedPlayer.setOnSeekCompleteListener(null)
                    setRadioVolume(preparedPlayer, 0f, queuedAttenuation)
                    queuedPrepared = true
                }
                preparedPlayer.seekTo(nextAudibleStart)
            } else {
                setRadioVolume(preparedPlayer, 0f, queuedAttenuation)
                queuedPrepared = true
            }
        }
        candidate.setOnCompletionListener { if (!crossfading) next() }
        candidate.setOnErrorListener { _, _, _ ->
            queuedPrepared = false
            // Returning true reports the error as handled, so the completion listener is not
            // called for it.
            true
        }
        candidate.prepareAsync()
        val audibleEnd = outroAnalysis.await()
        // A newer preparation may have queued another track while the analysis ran.
        if (queuedPlayer === candidate) queuedAudibleEndMillis = audibleEnd
    } catch (_: Throwable) {
        releaseQueuedPlayer()
    }
}
