// The server stand-in's live station: it plays the catalog's songs one after another in real time,
// and its status feed says which one is on air now.
package com.cylavo.server

import com.cylavo.server.StandInServer.Reply
import org.json.JSONObject

object RadioStation {
    private var startedAt = System.currentTimeMillis()

    fun onAir(): Catalog.Song {
        val cycle = Catalog.songs.sumOf { it.seconds } * 1000L
        var at = (System.currentTimeMillis() - startedAt) % cycle
        return Catalog.songs.first { song -> (at < song.seconds * 1000L).also { if (!it) at -= song.seconds * 1000L } }
    }

    /** Ends the song on air now, as the station's own playout does when a song finishes. */
    fun finishSong() {
        val song = onAir()
        while (onAir() == song) startedAt -= 1_000
    }

    fun register() {
        StandInServer.route("GET", "/api/radio/status") { _, _ ->
            val song = onAir()
            Reply(200, JSONObject().put("title", song.title).put("artist", song.artist)
                .put("coverUrl", Catalog.coverUrl(song)))
        }
    }
}
