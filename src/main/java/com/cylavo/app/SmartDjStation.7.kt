package com.cylavo.app

import android.os.Bundle
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Calendar

class SmartDjStation {
    internal var queueIndex = 0
    private var genreSpeaker: TextToSpeech? = null
    private var assistantAnnouncementPhraseIndex = 0
    private var assistantSongsSinceAnnouncement = 0
    internal var queue = emptyList<Track>()

    internal fun smartOrder(source: List<Track>): List<Track> {
        if (source.size < 2) return source

        // Lower mixCompatibilityScore counts as the better follow-up. The first pick is the list
        // head, or a random track once shuffled.
        val remaining = (if (harmonicRandomEnabled) source.shuffled() else source).toMutableList()
        val ordered = mutableListOf(remaining.removeAt(0))

        while (remaining.isNotEmpty()) {
            val previous = ordered.last()
            val best = if (harmonicRandomEnabled) {
                // Random pick among the four most compatible tracks
                remaining.sortedBy { mixCompatibilityScore(previous, it) }
                    .take(minOf(4, remaining.size))
                    .random()
            } else {
                // Greedy chain where each pick depends only on the track before it. For example,
                // with A first, the lowest-scoring of B, C or D follows A, then the lowest-scoring
                // of the rest follows that.
                remaining.minByOrNull { mixCompatibilityScore(previous, it) } ?: remaining.first()
            }
            ordered += best
            remaining.remove(best)
        }

        return ordered
    }

    internal fun genreBlockOrder(source: List<Track>): List<Track> {
        if (source.size < 2) return source

        // Tracks with the same selectionKey count once, so the result can be shorter than source.
        val uniqueTracks = source.distinctBy { it.selectionKey() }
        val grouped = uniqueTracks.groupBy(::voiceGenreFamily)
        val blocks = grouped.flatMap { (genre, genreTracks) ->
            smartOrder(genreTracks)
                .chunked(5)
                .map { genre to it }
        }.toMutableList()

        if (blocks.isEmpty()) return emptyList()

        val ordered = mutableListOf<Pair<String, List<Track>>>()
        val firstIndex = if (harmonicRandomEnabled) blocks.indices.random() else 0
        ordered += blocks.removeAt(firstIndex)

        while (blocks.isNotEmpty()) {
            val previousGenre = ordered.last().first
            // chunked never yields an empty chunk, so last() and first() below always have an
            // element.
            val previousTrack = ordered.last().second.last()
            // Prefer a block of another genre; fall back to all blocks if none is left
            val candidates = blocks.filter { it.first != previousGenre }.ifEmpty { blocks }
            // The end of the previous block is scored against the start of each candidate block.
            val nextBlock = candidates.minByOrNull { mixCompatibilityScore(previousTrack, it.second.first()) }
                ?: blocks.first()
            blocks.remove(nextBlock)
            ordered += nextBlock
        }

        return ordered.flatMap { it.second }
    }

    private fun shouldPresentUpcomingTrack(): Boolean =
        assistantInteractionEnabled && assistantSongsSinceAnnouncement >= 6 &&
            queueIndex + 1 < queue.size

    private suspend fun speakUpcomingTrack(track: Track) {
        if (!assistantInteractionEnabled) return

        val artist = track.artist.trim().takeIf { it.isNotBlank() && !it.equals("Artista", true) }
        val trackCredit = if (artist != null) {
            "${track.title}, de $artist"
        } else {
            track.title
        }
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val dailyStart = when (hour) {
            in 5..11 -> "Vamos a ponerle buen ritmo a tu mañana. Ahora disfruta $trackCredit."
            in 12..18 -> "Seguimos acompañando tu día con buena música. Suena $trackCredit."
            else -> "Para seguir disfrutando esta noche, te dejo con $trackCredit."
        }
        val phrase = listOf(
            dailyStart,
            "Este es el momento preciso para escuchar $trackCredit. Disfrútalo.",
            "Creo que este tema te va a prender. Te invito a disfrutar $trackCredit.",
            "Tengo una recomendación especial para ti: $trackCredit. Espero que te guste.",
            "Seguimos el show con $trackCredit. Sube el volumen y disfrútalo.",
            "La música no se detiene. Ahora te dejo con $trackCredit.",
            "Este tema puede cambiarte el ánimo. Escuchemos $trackCredit.",
            "Prepárate para sentir la música con $trackCredit. Que lo disfrutes.",
            "Lumen tiene algo bueno para ti: $trackCredit. Vamos a escucharlo.",
            "Vamos a subir la energía de la mejor manera. Llega $trackCredit. Déjate llevar por el ritmo.",
            "El ambiente se empieza a encender. Ahora disfruta $trackCredit.",
            "Respira, siente el ritmo y deja que la música haga lo suyo. Suena $trackCredit.",
            "Esta selección viene con toda la energía. Te presento $trackCredit."
        ).let { it[assistantAnnouncementPhraseIndex.mod(it.size)] }
        // The rotation and status advance even when no speaker exists.
        assistantAnnouncementPhraseIndex++
        setStatus("Asistente DJ · $phrase")

        val speaker = genreSpeaker ?: return
        applyAssistantVoiceProfile()
        // Unique per call, so callbacks from earlier utterances can't complete this wait.
        val utteranceId = "dj_track_${SystemClock.elapsedRealtime()}"
        val finished = CompletableDeferred<Unit>()
        speaker.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) = Unit
            override fun onDone(id: String?) {
                if (id == utteranceId) finished.complete(Unit)
            }

            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) {
                if (id == utteranceId) finished.complete(Unit)
            }
        })
        val voiceParams = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f)
        }
        val sentId = runCatching {
            // QUEUE_FLUSH drops any speech still queued. An exception counts as ERROR.
            speaker.speak(phrase, TextToSpeech.QUEUE_FLUSH, voiceParams, utteranceId)
        }.getOrDefault(TextToSpeech.ERROR)
        if (sentId == TextToSpeech.SUCCESS) {
            // If neither callback arrives, playback continues after ten seconds.
            withTimeoutOrNull(10_000) { finished.await() }
        }
        delay(250)
    }
}
