package com.cylavo.app

internal suspend fun SmartDjStation.prepareVoiceQueue(
    generation: Int,
    useGenreBlocks: Boolean,
    label: String,
    requestedKeys: Set<String>,
    requested: List<Track>
): Unit = TODO("DJ Auto: the Smart DJ station")
