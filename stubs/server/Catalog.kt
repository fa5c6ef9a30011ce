// The server stand-in's catalog: its tracks and folders, each track's audio (a WAV it synthesises
// from the track's tempo and length) and the downloads in each format it offers.
package com.cylavo.server

import com.cylavo.server.StandInServer.Reply
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

object Catalog {
    class Song(
        val id: String, val title: String, val artist: String, val genre: String, val category: String,
        val folder: String, val seconds: Int, val bpm: Int, val key: String, val gainDb: Float = 0f,
        val downloadable: Boolean = false, val isNew: Boolean = false, val loopBpm: Int? = null,
    )

    val songs = listOf(
        Song("t1", "Noche de Neón", "Luna Vega", "Reggaeton", "Música", "Fiesta", 48, 96, "8A", downloadable = true, isNew = true),
        Song("t2", "Calor de Verano", "Los Brisa", "Reggaeton", "Música", "Fiesta", 44, 95, "8A", -3f),
        Song("t3", "Pulso Digital", "DJ Kora", "House", "Música", "Club", 52, 124, "5A", downloadable = true),
        Song("t4", "Ciudad Eléctrica", "Mara Sol", "House", "Música", "Club", 46, 126, "6A", 2f),
        Song("t5", "Salsa del Puerto", "Orquesta Mar", "Salsa", "Música", "Latina", 42, 180, "3B", loopBpm = 90),
        Song("t6", "Baila Conmigo", "Luna Vega feat. Rey", "Pop", "Música", "Latina", 40, 110, "9B", isNew = true),
        Song("t7", "Sesión Extendida", "DJ Kora", "House", "Extended DJs", "Club", 60, 125, "5A"),
        Song("t8", "Detrás de Cámaras", "Estudio Nova", "Pop", "Videos", "Extras", 30, 0, ""),
    )

    val formats = listOf("WAV_16" to "WAV 16 bits", "WAV_8" to "WAV 8 bits")

    fun trackJson(song: Song): JSONObject {
        val base = StandInServer.baseUrl
        return JSONObject()
            .put("id", song.id).put("title", song.title).put("artist", song.artist).put("genre", song.genre)
            .put("category", song.category).put("badge", if (song.isNew) "NUEVO" else song.genre.uppercase())
            .put("duration", "%d:%02d".format(song.seconds / 60, song.seconds % 60))
            .put("colors", JSONArray(listOf("#FF2F8CFF", "#FFFF4FA3")))
            .put("streamUrl", "$base/media/${song.id}.wav").put("source", song.folder).put("coverUrl", coverUrl(song))
            .put("isNew", song.isNew).put("bpm", song.bpm).put("musicalKey", song.key)
            .put("normalizationGainDb", song.gainDb.toDouble())
            .put("downloadEnabled", song.downloadable)
            .apply { song.loopBpm?.let { put("loopBpm", it) } }
            .put("downloadUrl", if (song.downloadable) "$base/download/${song.id}.WAV_16" else "")
            .put("downloadOptions", JSONObject().apply {
                if (song.downloadable) formats.forEach { (format, label) ->
                    put(format, JSONObject().put("label", label).put("url", "$base/download/${song.id}.$format")
                        .put("filename", "${song.title}.wav").put("mime", "audio/wav"))
                }
            })
    }

    fun coverUrl(song: Song) = "${StandInServer.baseUrl}/covers/${song.id}.png"

    /** A cover: one square in the song's own colour. */
    fun cover(song: Song): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val colour = Color.getHSBColor(songs.indexOf(song) / songs.size.toFloat(), 0.7f, 0.9f).rgb
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, colour)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Mono PCM at [rate] Hz: a short silence, a kick on every beat, a sung tone in the middle, silence at the end. */
    fun pcm(song: Song, rate: Int = 8_000): ShortArray {
        val total = song.seconds * rate
        val beat = if (song.bpm > 0) rate * 60 / song.bpm else rate / 2
        val leadIn = rate * 4 / 10
        val tail = total - rate * 3 / 2
        return ShortArray(total) { i ->
            if (i < leadIn || i >= tail) return@ShortArray 0
            val t = (i - leadIn) % beat / rate.toDouble()
            val kick = sin(2 * PI * 60 * t) * exp(-t * 18) * 0.6
            val sung = if (i in total / 4 until total * 3 / 4) sin(2 * PI * 660 * i / rate) * 0.25 else 0.0
            ((kick + sung) * Short.MAX_VALUE).toInt().coerceIn(-32768, 32767).toShort()
        }
    }

    fun wav(samples: ShortArray, rate: Int, bits: Int): ByteArray {
        val bytesPerSample = bits / 8
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun le32(v: Int) = data.writeInt(Integer.reverseBytes(v))
        fun le16(v: Int) = data.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
        data.writeBytes("RIFF"); le32(36 + samples.size * bytesPerSample); data.writeBytes("WAVEfmt ")
        le32(16); le16(1); le16(1); le32(rate); le32(rate * bytesPerSample); le16(bytesPerSample); le16(bits)
        data.writeBytes("data"); le32(samples.size * bytesPerSample)
        samples.forEach { if (bits == 8) data.writeByte((it.toInt() shr 8) + 128) else le16(it.toInt()) }
        return out.toByteArray()
    }

    private fun song(id: String) = songs.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Tema desconocido: $id")

    fun register() {
        StandInServer.route("GET", "/api/catalog") { _, _ ->
            Reply(200, JSONObject()
                .put("tracks", JSONArray(songs.map(::trackJson)))
                .put("folders", JSONArray(songs.map { it.folder }.distinct())))
        }
        StandInServer.route("GET", "/covers/(\\w+)\\.png") { _, (id) -> Reply(200, cover(song(id)), "image/png") }
        StandInServer.route("GET", "/media/(\\w+)\\.wav") { _, (id) ->
            Reply(200, wav(pcm(song(id)), 8_000, 16), "audio/wav")
        }
        StandInServer.route("GET", "/download/(\\w+)\\.(WAV_16|WAV_8)") { _, (id, format) ->
            val song = song(id)
            if (!song.downloadable) StandInServer.error(403, "Descarga no disponible")
            else Reply(200, wav(pcm(song), 8_000, if (format == "WAV_8") 8 else 16), "audio/wav")
        }
    }
}
