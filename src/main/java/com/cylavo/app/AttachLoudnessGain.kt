package com.cylavo.app

import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer

/**
 * LoudnessEnhancer only boosts: a positive gain gets one on the player's session, a cut gets none
 * (normalizationAttenuation lowers the volume instead). Null when the device refuses the effect.
 */
fun attachLoudnessGain(player: MediaPlayer, gainDb: Float): LoudnessEnhancer? {
    if (gainDb <= 0f) return null
    return runCatching {
        LoudnessEnhancer(player.audioSessionId).apply {
            setTargetGain((gainDb * 100).toInt())
            enabled = true
        }
    }.getOrNull()
}
