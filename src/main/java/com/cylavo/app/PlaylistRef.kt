/*
 * Immutable value identifying a playlist by id, name, token and URL.
 */
package com.cylavo.app

data class PlaylistRef(
    val id: String,
    val name: String,
    val token: String,
    val url: String
)
