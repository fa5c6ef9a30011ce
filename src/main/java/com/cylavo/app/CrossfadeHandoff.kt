package com.cylavo.app

import android.media.MediaPlayer
import android.media.PlaybackParams
import kotlinx.coroutines.delay

/**
 * After the hand-off, eases the incoming deck from its beat-matched [speed] back to normal over
 * about three seconds, while the hand-off's [generation] is current and [deck] still plays.
 */
internal suspend fun SmartDjStation.crossfadeHandoff(
    generation: Int,
    station: SmartDjStation,
    deck: Int,
    speed: Float,
    incoming: MediaPlayer
) {
    if (speed == 1f) return
    val steps = 20
    for (step in 1..steps) {
        delay(150)
        if (generation != playbackGeneration || station.active != deck || transitioning) return
        val eased = speed + (1f - speed) * step / steps
        runCatching { incoming.playbackParams = PlaybackParams().setSpeed(eased).setPitch(1f) }
    }
}
