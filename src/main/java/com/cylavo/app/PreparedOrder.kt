/*
 * Orders playable tracks in genre blocks when asked, otherwise smart order.
 */
package com.cylavo.app

internal fun SmartDjStation.preparedOrder(
    genreBlocks: Boolean,
    playable: List<Track>
): List<Track> = if (genreBlocks) genreBlockOrder(playable) else smartOrder(playable)
