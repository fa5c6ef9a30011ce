/*
 * Lazily creates the radio player from the application context and relays the service stop and the
 * system-player toggle to it; before get runs, these calls do nothing.
 */
package com.cylavo.app

import android.content.Context

// Single app-lifetime radio player.
internal object LiveRadioRuntime {
    private var player: LiveRadioPlayer? = null

    fun get(context: Context): LiveRadioPlayer =
        player ?: LiveRadioPlayer(context.applicationContext).also { player = it }

    fun stopFromService() {
        player?.stop(false)
    }

    fun isActive(): Boolean = player?.isLoading == true || player?.isPlaying == true

    fun toggleFromSystemPlayer() {
        player?.toggle()
    }
}
