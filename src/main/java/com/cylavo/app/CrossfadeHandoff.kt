package com.cylavo.app

import android.media.MediaPlayer

internal suspend fun SmartDjStation.crossfadeHandoff(
    generation: Int,
    station: SmartDjStation,
    deck: Int,
    speed: Float,
    incoming: MediaPlayer
): Unit = TODO("DJ Auto: the Smart DJ station")
