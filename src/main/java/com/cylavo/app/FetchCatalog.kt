package com.cylavo.app

import org.json.JSONObject

/** The server's catalog: its tracks and the folders they are filed in. */
internal suspend fun fetchCatalog(): CatalogSync {
    val json: JSONObject = serverRequest("GET", "/api/catalog")
    val tracks = json.getJSONArray("tracks").let { list -> (0 until list.length()).map { trackFromJson(list.getJSONObject(it)) } }
    val folders = json.optJSONArray("folders")?.let { list -> (0 until list.length()).map { list.getString(it) } }.orEmpty()
    return CatalogSync(tracks, folders)
}
