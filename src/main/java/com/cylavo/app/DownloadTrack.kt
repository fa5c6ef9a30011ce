package com.cylavo.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

/**
 * Hands the track to Android's DownloadManager in the account's download format: that format's
 * DownloadOption, else the track's plain downloadUrl. Answers the download's id.
 */
internal fun downloadTrack(context: Context, track: Track): Long {
    val option = track.downloadOptions[loadDownloadFormat(context)]
    val url = option?.url ?: track.downloadUrl.ifBlank { error("${track.title} no tiene descarga") }
    val filename = option?.filename?.ifBlank { null } ?: "${track.title}.${url.substringAfterLast('.')}"
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle(track.title)
        .setDescription(track.artist)
        .setMimeType(option?.mime?.ifBlank { null } ?: track.mediaMime.ifBlank { "audio/*" })
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, filename)
    return (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
}
