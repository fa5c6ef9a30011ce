package com.cylavo.app

/** One stable key per track: the server's id, or the stream URL for tracks that have none. */
fun selectionKey(track: Track): String = track.id.ifBlank { track.streamUrl }
