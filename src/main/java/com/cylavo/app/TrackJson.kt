/*
 * Converts Track to and from JSONObject, both for the server's catalog and for stored local
 * tracks. trackFromJson requires title and streamUrl, and it gives defaults for the rest.
 * trackToJson writes only some fields: title, artist, category, badge, duration, colours, stream,
 * genre, source, id, isNew, bpm, key, media name and mime, and gain. A round trip therefore drops
 * download options, download URL and flag, cover, loudness and loopBpm.
 */
package com.cylavo.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.json.JSONArray
import org.json.JSONObject

/** A track as the server lists it (and as local tracks are kept): Track's own field names. */
internal fun trackFromJson(json: JSONObject): Track = Track(
    title = json.getString("title"),
    artist = json.optString("artist"),
    category = json.optString("category"),
    badge = json.optString("badge"),
    duration = json.optString("duration", "0:00"),
    colors = json.optJSONArray("colors")?.let { colors ->
        (0 until colors.length()).map { Color(java.lang.Long.parseLong(colors.getString(it).removePrefix("#"), 16)) }
    }.orEmpty(),
    streamUrl = json.getString("streamUrl"),
    genre = json.optString("genre"),
    source = json.optString("source", "Catálogo SELECTOR LUNA"),
    id = json.optString("id"),
    isNew = json.optBoolean("isNew"),
    bpm = json.optInt("bpm"),
    musicalKey = json.optString("musicalKey"),
    downloadUrl = json.optString("downloadUrl"),
    downloadEnabled = json.optBoolean("downloadEnabled"),
    mediaName = json.optString("mediaName"),
    mediaMime = json.optString("mediaMime"),
    downloadOptions = json.optJSONObject("downloadOptions")?.let { options ->
        options.keys().asSequence().associateWith { format ->
            val option = options.getJSONObject(format)
            // A download option without a label uses its format key as the label. Its url is
            // required, so an entry without one makes the whole parse throw.
            DownloadOption(format, option.optString("label", format), option.getString("url"), option.optString("filename"), option.optString("mime"))
        }
    }.orEmpty(),
    coverUrl = json.optString("coverUrl"),
    loudnessLufs = if (json.has("loudnessLufs")) json.getDouble("loudnessLufs").toFloat() else null,
    normalizationGainDb = json.optDouble("normalizationGainDb", 0.0).toFloat(),
    loopBpm = if (json.has("loopBpm")) json.getInt("loopBpm") else null,
)

/**
 * Colours are written as #AARRGGBB hex, for example opaque red as #FFFF0000, which trackFromJson
 * parses back as a Long after dropping the #.
 */
internal fun trackToJson(track: Track): JSONObject = JSONObject()
    .put("title", track.title).put("artist", track.artist).put("category", track.category).put("badge", track.badge)
    .put("duration", track.duration).put("colors", JSONArray(track.colors.map { "#%08X".format(it.toArgb()) }))
    .put("streamUrl", track.streamUrl).put("genre", track.genre).put("source", track.source).put("id", track.id)
    .put("isNew", track.isNew).put("bpm", track.bpm).put("musicalKey", track.musicalKey)
    .put("mediaName", track.mediaName).put("mediaMime", track.mediaMime)
    .put("normalizationGainDb", track.normalizationGainDb.toDouble())
