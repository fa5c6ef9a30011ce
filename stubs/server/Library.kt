// The server stand-in's per-account library: favourite tracks and playlists, with the account's
// latest playlist. Every call needs a linked account's session.
package com.cylavo.server

import com.cylavo.server.StandInServer.Reply
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object Library {
    fun register() {
        Accounts.register()
        StandInServer.route("PUT", "/api/favorites/([^/]+)") { request, (trackId) ->
            val account = StandInServer.account(request) ?: return@route StandInServer.error(401, "Vincula tu cuenta para guardar favoritos")
            val favorites = account.optJSONObject("favorites") ?: JSONObject().also { account.put("favorites", it) }
            if (request.json.getBoolean("favorite")) favorites.put(trackId, true) else favorites.remove(trackId)
            Reply(200, JSONObject().put("trackId", trackId).put("favorite", favorites.has(trackId)))
        }
        StandInServer.route("POST", "/api/playlists") { request, _ ->
            val account = StandInServer.account(request) ?: return@route StandInServer.error(401, "Vincula tu cuenta para guardar playlists")
            val body = request.json
            val id = UUID.randomUUID().toString().take(8)
            val playlist = JSONObject().put("id", id).put("name", body.getString("name"))
                .put("token", UUID.randomUUID().toString()).put("url", "${StandInServer.baseUrl}/playlists/$id")
                .put("trackIds", body.optJSONArray("trackIds") ?: JSONArray())
            val playlists = account.optJSONObject("playlists") ?: JSONObject().also { account.put("playlists", it) }
            playlists.put(id, playlist)
            Reply(200, playlist)
        }
        StandInServer.route("POST", "/api/playlists/([^/]+)/tracks") { request, (id) ->
            val playlist = playlist(request, id) ?: return@route StandInServer.error(404, "Playlist desconocida")
            playlist.getJSONArray("trackIds").put(request.json.getString("trackId"))
            Reply(200, playlist)
        }
        StandInServer.route("GET", "/api/playlists/latest") { request, _ ->
            val account = StandInServer.account(request) ?: return@route StandInServer.error(401, "Vincula tu cuenta para usar playlists")
            account.optString("latestPlaylist").takeIf { it.isNotEmpty() }?.let { playlist(request, it) }?.let { Reply(200, it) }
                ?: Reply(204, ByteArray(0))
        }
        StandInServer.route("PUT", "/api/playlists/latest") { request, _ ->
            val account = StandInServer.account(request) ?: return@route StandInServer.error(401, "Vincula tu cuenta para usar playlists")
            val id = request.json.getString("id")
            playlist(request, id) ?: return@route StandInServer.error(404, "Playlist desconocida")
            account.put("latestPlaylist", id)
            Reply(200, JSONObject().put("id", id))
        }
        StandInServer.route("GET", "/playlists/([^/]+)") { _, (id) ->
            val playlist = StandInServer.sessions.values.firstNotNullOfOrNull { it.optJSONObject("playlists")?.optJSONObject(id) }
                ?: return@route StandInServer.error(404, "Playlist desconocida")
            val titles = playlist.getJSONArray("trackIds").let { ids -> (0 until ids.length()).map { ids.getString(it) } }
                .map { trackId -> Catalog.songs.firstOrNull { it.id == trackId }?.title ?: trackId }
            Reply(200, "<html><body><h1>${playlist.getString("name")}</h1>${titles.joinToString("") { "<p>$it</p>" }}</body></html>".toByteArray(), "text/html; charset=utf-8")
        }
    }

    private fun playlist(request: StandInServer.Request, id: String): JSONObject? =
        StandInServer.account(request)?.optJSONObject("playlists")?.optJSONObject(id)

}
