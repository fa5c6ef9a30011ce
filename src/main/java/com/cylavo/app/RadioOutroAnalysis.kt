/*
 * Returns the audible end of the track's outro, or null if the analysis throws.
 */
package com.cylavo.app

internal suspend fun DemoPlayer.analyzeRadioOutro(track: Track): Int? {
    return runCatching {
        context.analyzeAudioOutro(track.streamUrl).audibleEndMillis
    }.getOrNull()
}
