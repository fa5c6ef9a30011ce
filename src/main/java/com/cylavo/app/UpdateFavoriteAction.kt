/*
 * Suspending action that calls updateRemoteFavorite for the track with isFavorite negated.
 */
package com.cylavo.app

internal class UpdateFavoriteAction(private val current: Track,private val isFavorite: Boolean) {
    suspend operator fun invoke() {
        updateRemoteFavorite(current, !isFavorite)
    }
}
