/*
 * Sets a track's favourite flag on the server, with its URL-encoded selection key in the path.
 */
package com.cylavo.app

import android.net.Uri
import org.json.JSONObject

internal suspend fun updateRemoteFavorite(track: Track, favorite: Boolean) {
    serverRequest("PUT", "/api/favorites/${Uri.encode(selectionKey(track))}", JSONObject().put("favorite", favorite))
}
