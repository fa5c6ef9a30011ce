package com.cylavo.app

import org.json.JSONArray
import org.json.JSONObject

private fun playlistFromJson(json: JSONObject) =
    PlaylistRef(json.getString("id"), json.getString("name"), json.optString("token"), json.optString("url"))

/** Saves a named playlist of [tracks] on the linked account; fails with the server's message without one. */
internal suspend fun savePlaylist(name: String, tracks: List<Track>): PlaylistRef =
    playlistFromJson(serverRequest("POST", "/api/playlists", JSONObject().put("name", name).put("trackIds", JSONArray(tracks.map(::selectionKey)))))

internal suspend fun addTrackToPlaylist(playlist: PlaylistRef, track: Track) {
    serverRequest("POST", "/api/playlists/${playlist.id}/tracks", JSONObject().put("trackId", selectionKey(track)))
}

/** The account's latest playlist, or null when it has none yet. */
internal suspend fun getLatestPlaylist(): PlaylistRef? =
    serverRequest("GET", "/api/playlists/latest").takeIf { it.has("id") }?.let(::playlistFromJson)

internal suspend fun setLatestPlaylist(playlist: PlaylistRef) {
    serverRequest("PUT", "/api/playlists/latest", JSONObject().put("id", playlist.id))
}
