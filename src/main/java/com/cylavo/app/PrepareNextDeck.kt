/*
 * Readies a loaded MediaPlayer as the incoming deck. It derives the entry offset, start delay and
 * transition duration, stores the last two, and seeks to the offset when it is positive.
 * finishPreparation then applies gain, mutes the deck and updates the prepared flags. Both
 * functions compare playbackGeneration, nextPreparationGeneration and preparedQueueIndex with the
 * captured values and return on any mismatch, so a superseded preparation changes nothing. Seeks
 * complete asynchronously, so finishing runs from seek listeners or failure branches.
 */
package com.cylavo.app

import android.media.MediaPlayer
import android.media.PlaybackParams

internal suspend fun SmartDjStation.prepareNextDeck(
    track: Track,
    generation: Int,
    preparationGeneration: Int,
    targetQueueIndex: Int,
    ready: MediaPlayer,
    targetPlayerIndex: Int
) {
    val offset = calculatedEntryOffset(track, vocalAtTransitionEndEnabled)
    val delay = calculatedIncomingStartDelay(track, offset)
    val transitionDuration = calculatedPreparedTransitionDuration(track, offset)
    // Checked after the calculations, so a preparation superseded meanwhile leaves the stored
    // delay and duration untouched.
    if (generation != playbackGeneration || preparationGeneration != nextPreparationGeneration || preparedQueueIndex != targetQueueIndex) return
    preparedIncomingStartDelayMillis = delay
    preparedTransitionDurationMillis = transitionDuration
    // Any failure is ignored, so resetting to normal speed and pitch is best-effort.
    runCatching {
        ready.playbackParams = PlaybackParams().setSpeed(1f).setPitch(1f)
    }
    if (offset > 0) {
        // Registered before seekTo so the completion is not missed; each listener clears itself so
        // it fires once.
        ready.setOnSeekCompleteListener { positioned ->
            positioned.setOnSeekCompleteListener(null)
            // The seek landed more than 15 s in, so go back to the start before finishing
            if (positioned.currentPosition > 15_000) {
                positioned.setOnSeekCompleteListener {
                    it.setOnSeekCompleteListener(null)
                    finishPreparation(generation, preparationGeneration, targetQueueIndex, targetPlayerIndex, track)
                }
                runCatching {
                    positioned.seekTo(0L, MediaPlayer.SEEK_CLOSEST_SYNC)
                }.onFailure {
                    positioned.setOnSeekCompleteListener(null)
                    finishPreparation(generation, preparationGeneration, targetQueueIndex, targetPlayerIndex, track)
                }
            } else {
                finishPreparation(generation, preparationGeneration, targetQueueIndex, targetPlayerIndex, track)
            }
        }
        runCatching {
            // Either the listener or, if seekTo throws, the failure branch calls
            // finishPreparation.
            ready.seekTo(offset.toLong(), MediaPlayer.SEEK_PREVIOUS_SYNC)
        }.onFailure {
            ready.setOnSeekCompleteListener(null)
            finishPreparation(generation, preparationGeneration, targetQueueIndex, targetPlayerIndex, track)
        }
    } else {
        finishPreparation(generation, preparationGeneration, targetQueueIndex, targetPlayerIndex, track)
    }
}

private fun SmartDjStation.finishPreparation(
    generation: Int,
    preparationGeneration: Int,
    targetQueueIndex: Int,
    targetPlayerIndex: Int,
    track: Track
) {
    if (generation != playbackGeneration || preparationGeneration != nextPreparationGeneration || preparedQueueIndex != targetQueueIndex) {
        return
    }
    configureDeckGain(targetPlayerIndex, track)
    setDeckVolume(targetPlayerIndex, 0f)
    nextPreparing = false
    // The queue index already matched above, so this is true only when the target deck is not the
    // active one.
    nextPrepared = preparedQueueIndex == targetQueueIndex && targetPlayerIndex != active
}
