/*
 * Caches one SmartDjStation for the whole process, created on the first get with the application
 * context. Until then, every other call does nothing or reports false.
 */
package com.cylavo.app

import android.content.Context

internal object AutoMixRuntime {
    private var station: SmartDjStation? = null

    fun get(context: Context): SmartDjStation {
        return station ?: SmartDjStation(context.applicationContext).also {
            station = it
        }
    }

    fun stopFromService() {
        station?.stop(false)
    }

    fun isPlaying(): Boolean = station?.isPlaying == true

    fun isActive(): Boolean = station?.isPlaying == true || station?.isPreparing == true

    fun hasSession(): Boolean = station?.currentTrack != null

    fun toggleFromSystemPlayer() {
        station?.toggleFromSystemPlayer()
    }
}
