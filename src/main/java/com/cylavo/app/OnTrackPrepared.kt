package com.cylavo.app

import android.media.MediaPlayer
import android.os.SystemClock

/**
 * The current deck is ready: it starts at its entry point with its gain once audio focus is
 * granted, and the titles, tempo, beat meter, outro analysis, notification, next deck and the
 * playback monitor follow, as startNextWithoutFade does for a preloaded deck.
 */
internal suspend fun SmartDjStation.onTrackPrepared(track: Track, generation: Int, player: MediaPlayer) {
    if (generation != playbackGeneration || player !== players[active]) return
    val offset = calculatedEntryOffset(track, vocalAtTransitionEndEnabled)
    if (generation != playbackGeneration) return
    configureDeckGain(active, track)
    if (offset > 0) runCatching { player.seekTo(offset) }
    if (!audioFocus.request()) {
        isPreparing = false
        status = "Otra aplicación está usando el audio"
        return
    }
    stopOtherSources("automix")
    runCatching {
        setDeckVolume(active, 1f)
        player.start()
        assistantFreshStartPending = false
        currentTrackStartedAt = SystemClock.elapsedRealtime()
        isPlaying = true
        isPreparing = false
        markTrackStarted(track)
        currentTitle = track.title
        nextTitle = if (ensureUpcomingTrack()) queue[queueIndex + 1].title else "No quedan canciones pendientes"
        visualBpm = track.bpm
        status = "$mixPreset · ${transitionTimingLabel()}"
        beatMeter.attach(player.audioSessionId)
        prepareCurrentOutro(track)
        AutoMixPlaybackService.start(context, currentTitle, artist = track.artist, coverUrl = track.coverUrl)
        prepareNext()
        monitorPlayback()
    }.onFailure { advanceWithoutFade() }
}
