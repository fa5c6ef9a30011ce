package com.cylavo.app

import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/** ♡/♥ for [track]: tells the server (UpdateFavoriteAction) and the personal memory; a failure is a Toast. */
@Composable
internal fun FavoriteHeart(track: Track, favorites: SnapshotStateList<String>, profile: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val key = selectionKey(track)
    val isFavorite = key in favorites
    TextButton(onClick = {
        scope.launch {
            runCatching { UpdateFavoriteAction(track, isFavorite)() }
                .onSuccess {
                    PersonalDjMemory.setPreference(context, profile, track, !isFavorite)
                    if (isFavorite) favorites.remove(key) else favorites.add(key)
                }
                .onFailure { Toast.makeText(context, it.message ?: "No se pudo guardar el favorito", Toast.LENGTH_LONG).show() }
        }
    }) { Text(if (isFavorite) "♥" else "♡") }
}
