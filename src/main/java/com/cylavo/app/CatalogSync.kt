/*
 * Bundles a list of tracks with a list of folder names.
 */
package com.cylavo.app

data class CatalogSync(
    val tracks: List<Track>,
    val folders: List<String>,
)
