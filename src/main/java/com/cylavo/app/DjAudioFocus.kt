/*
 * Requests and releases media audio focus and turns Android focus changes into the four callbacks
 * passed in. Two flags carry state between the listener and abandon: ducked keeps onDuck and
 * onUnduck paired, and resumeOnGain records whether the last loss was transient, so onGain fires
 * only after that kind of loss. Call request before playing and abandon when stopping; abandon
 * undoes any duck and clears the pending resume.
 */
package com.cylavo.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

// Handles Android audio focus: loss, ducking and resume after a transient loss.
class DjAudioFocus(
    context: Context,
    private val onLoss: (Boolean) -> Unit,
    private val onGain: () -> Unit,
    private val onDuck: () -> Unit,
    private val onUnduck: () -> Unit
) {
    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var resumeOnGain = false
    private var ducked = false

    private val listener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (ducked) {
                    ducked = false
                    onUnduck()
                }
                resumeOnGain = false
                onLoss(false)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (ducked) {
                    ducked = false
                    onUnduck()
                }
                resumeOnGain = true
                onLoss(true)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Clears any pending resume from an earlier transient loss, so the gain that
                // follows only unducks.
                resumeOnGain = false
                if (!ducked) {
                    ducked = true
                    onDuck()
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (ducked) {
                    ducked = false
                    onUnduck()
                }
                // Example: LOSS_TRANSIENT then GAIN calls onLoss(true), then onGain(); LOSS then
                // GAIN calls only onLoss(false).
                val shouldResume = resumeOnGain
                resumeOnGain = false
                if (shouldResume) onGain()
            }
        }
    }

    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        )
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener(listener, Handler(Looper.getMainLooper()))
        .build()

    fun request(allowDuringCommunication: Boolean = false): Boolean {
        val result = manager.requestAudioFocus(focusRequest)
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return true
        // When focus is denied, returns true only if the caller allows it and the device is in a
        // call or communication mode; focus is still not held then.
        val inDeviceCall = manager.mode == AudioManager.MODE_IN_CALL ||
            manager.mode == AudioManager.MODE_IN_COMMUNICATION
        return allowDuringCommunication && inDeviceCall
    }

    fun abandon() {
        resumeOnGain = false
        if (ducked) {
            ducked = false
            onUnduck()
        }
        manager.abandonAudioFocusRequest(focusRequest)
    }
}
