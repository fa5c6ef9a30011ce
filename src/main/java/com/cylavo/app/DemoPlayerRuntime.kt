/*
 * Keeps one lazily built DemoPlayer per process and relays service and system-player commands to
 * it; until get runs, every other call does nothing or returns false.
 */
package com.cylavo.app

import android.content.Context

internal object DemoPlayerRuntime {
    private var player: DemoPlayer? = null

    /**
     * Builds the player from the application context, so the singleton holds on to no activity.
     */
    fun get(context: Context): DemoPlayer =
        player ?: DemoPlayer(context.applicationContext).also { player = it }

    // Foreground-service teardown: stop library playback without inflating a
    // player that was never created.
    fun stopFromService() {
        player?.stopPlayback()
    }

    fun isActive(): Boolean = player?.isPlaying == true || player?.isLoading == true

    fun hasTrack(): Boolean = player?.currentTrack != null

    fun toggleFromSystemPlayer() { player?.toggle() }
    fun nextFromSystemPlayer() { player?.next() }
    fun previousFromSystemPlayer() { player?.previous() }

    fun seekToMillis(positionMs: Long) {
        player?.seekToMillis(positionMs)
    }
}
