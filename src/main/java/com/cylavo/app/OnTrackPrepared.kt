package com.cylavo.app

import android.media.MediaPlayer

internal suspend fun SmartDjStation.onTrackPrepared(track: Track, generation: Int, player: MediaPlayer): Unit = TODO("DJ Auto: the Smart DJ station")
