/*
 * Immutable value for one downloadable format: label, URL, filename and MIME type.
 */
package com.cylavo.app

data class DownloadOption(
    val format: String,
    val label: String,
    val url: String,
    val filename: String,
    val mime: String
)
