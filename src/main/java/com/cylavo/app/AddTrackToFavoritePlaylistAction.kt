/*
 * Adds the current track to the latest playlist, or creates a "Favoritos AutoMix" playlist holding
 * it, then shows the playlist name or the error message in a long Toast.
 */
package com.cylavo.app

import android.content.Context
import android.widget.Toast

internal class AddTrackToFavoritePlaylistAction(private val current: Track,private val context: Context) {
    suspend operator fun invoke() {
        // Lookup sits outside runCatching, so its errors propagate to the caller.
        val existing = getLatestPlaylist()
        runCatching {
            if (existing != null) {
                addTrackToPlaylist(existing, current)
                existing.name
            } else {
                val ref = savePlaylist("Favoritos AutoMix", listOf(current))
                // Stored as the latest playlist so later calls append here rather than creating
                // another one.
                setLatestPlaylist(ref)
                ref.name
            }
        }.onSuccess { name ->
            Toast.makeText(context, "Añadido a $name sin detener la mezcla", Toast.LENGTH_LONG).show()
        }.onFailure { error ->
            Toast.makeText(context, error.message ?: "No se pudo añadir a la playlist", Toast.LENGTH_LONG).show()
        }
    }
}
