package com.cylavo.app

import android.net.Uri

/**
 * Prepares [track] on the fresh player that play() left in place: its source (http or content://),
 * loudness normalisation, audio focus, the beat meter, the play in PersonalDjMemory, the media
 * notification and the preloaded recommendation. Callbacks from an older [generation] are ignored.
 */
internal suspend fun DemoPlayer.loadTrack(track: Track, generation: Int) {
    stopOtherSources("library")
    val player = mediaPlayer
    runCatching {
        if (track.streamUrl.startsWith("content://")) player.setDataSource(context, Uri.parse(track.streamUrl))
        else player.setDataSource(track.streamUrl)
        player.setOnPreparedListener { ready ->
            if (generation != playbackGeneration || ready !== mediaPlayer) return@setOnPreparedListener
            val gainDb = track.normalizationGainDb.coerceIn(-12f, 6f)
            loudnessEnhancer = attachLoudnessGain(ready, gainDb)
            currentAttenuation = normalizationAttenuation(gainDb)
            setRadioVolume(ready, 1f, currentAttenuation)
            prepared = true
            isLoading = false
            durationLabel = formatTime(ready.duration)
            if (playWhenReady && audioFocus.request()) {
                ready.start()
                isPlaying = true
                beatMeter.attach(ready.audioSessionId)
            } else if (playWhenReady) {
                radioMessage = "Otra aplicación está usando el audio"
            }
            PersonalDjMemory.recordPlay(context, personalProfile, track)
            AutoMixPlaybackService.start(
                context, track.title, artist = track.artist, coverUrl = track.coverUrl,
                playing = isPlaying, durationMs = ready.duration.toLong(), positionMs = 0L
            )
            prepareRadioRecommendation(generation)
        }
        player.setOnCompletionListener { if (generation == playbackGeneration && !crossfading) next() }
        // Returning true marks the error handled, so completion does not also fire.
        player.setOnErrorListener { _, _, _ ->
            if (generation == playbackGeneration) {
                isLoading = false
                isPlaying = false
                radioMessage = "No se pudo reproducir ${track.title}"
            }
            true
        }
        player.prepareAsync()
    }.onFailure {
        isLoading = false
        radioMessage = "No se pudo reproducir ${track.title}"
        return
    }
    val audibleEnd = analyzeRadioOutro(track)
    if (generation == playbackGeneration) currentAudibleEndMillis = audibleEnd
}
