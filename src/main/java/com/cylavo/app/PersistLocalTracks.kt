package com.cylavo.app

import android.content.Context
import org.json.JSONArray

private const val LOCAL_TRACKS = "local_tracks"

/** Keeps the tracks imported from folders (content:// streams) so they are back after a restart. */
internal fun persistLocalTracks(context: Context) {
    val local = JSONArray(demoTracks.filter { it.streamUrl.startsWith("content://") }.map(::trackToJson))
    context.getSharedPreferences(LOCAL_TRACKS, Context.MODE_PRIVATE).edit().putString("tracks", local.toString()).apply()
}

internal fun loadLocalTracks(context: Context): List<Track> {
    val raw = context.getSharedPreferences(LOCAL_TRACKS, Context.MODE_PRIVATE).getString("tracks", null) ?: return emptyList()
    // A stored list that fails to parse yields an empty list, the same as a missing one, so
    // startup never throws here.
    return runCatching { JSONArray(raw).let { list -> (0 until list.length()).map { trackFromJson(list.getJSONObject(it)) } } }.getOrDefault(emptyList())
}
