/*
 * Keeps per-profile listening habits in private SharedPreferences and uses them to rank and order
 * tracks. Each stored key starts with a cleaned profile name, so profiles sharing the file do not
 * mix. recordPlay and setPreference write play counts, recent tracks, likes and hidden tracks.
 * recommendations, alternateVoiceTracks and summary read that state back. While personalization is
 * switched off, recordPlay stores nothing and recommendations is empty, but setPreference and the
 * voice ordering still run.
 */
package com.cylavo.app

import android.content.Context
import org.json.JSONObject
import java.util.Locale
import kotlin.random.Random

/** Personalización 100% local: no envía historial, hábitos ni identidad a terceros. */
object PersonalDjMemory {
    private const val PREFS = "dj_marcos_personal_dj"

    private fun profileKey(email: String): String =
        email.trim().lowercase().ifBlank { "guest" }.replace(Regex("[^a-z0-9._-]"), "_")

    /**
     * Every stored value goes through this, and clear relies on the resulting "profile_" prefix.
     */
    private fun key(email: String, suffix: String) = "${profileKey(email)}_$suffix"

    fun isEnabled(context: Context, email: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key(email, "enabled"), true)

    fun setEnabled(context: Context, email: String, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(key(email, "enabled"), enabled).apply()
    }

    private fun counts(context: Context, email: String, kind: String): MutableMap<String, Int> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(email, kind), "{}") ?: "{}"
        // Unparsable JSON yields an empty map rather than an exception, so the counts start over.
        val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        val result = mutableMapOf<String, Int>()
        val iterator = json.keys()
        while (iterator.hasNext()) {
            val name = iterator.next()
            // Values that are not numbers read as 0.
            result[name] = json.optInt(name, 0)
        }
        return result
    }

    /**
     * Rewrites the whole map as one JSON string, so callers must pass the full updated map, not
     * just the changed entry.
     */
    private fun saveCounts(context: Context, email: String, kind: String, values: Map<String, Int>) {
        val json = JSONObject()
        values.forEach { (name, count) -> json.put(name, count) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(key(email, kind), json.toString()).apply()
    }

    fun recordPlay(context: Context, email: String, track: Track) {
        if (!isEnabled(context, email)) return
        val genres = counts(context, email, "genres")
        val artists = counts(context, email, "artists")
        // Falls back to category when genre is blank. recommendations normalizes the same way, so
        // the counted key and the looked-up key match.
        val genre = track.genre.ifBlank { track.category }.trim().lowercase()
        val artist = track.artist.trim().lowercase()
        if (genre.isNotBlank()) genres[genre] = (genres[genre] ?: 0) + 1
        if (artist.isNotBlank()) artists[artist] = (artists[artist] ?: 0) + 1
        saveCounts(context, email, "genres", genres)
        saveCounts(context, email, "artists", artists)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // 604,800,000 ms is one week, so this is the count of whole weeks since the epoch. A new
        // week resets weeklyPlays to 1.
        val week = System.currentTimeMillis() / 604_800_000L
        val storedWeek = prefs.getLong(key(email, "week"), -1L)
        val weeklyPlays = if (storedWeek == week) prefs.getInt(key(email, "weekly_plays"), 0) + 1 else 1
        // The set keeps no order, so the newest-first order is kept beside it.
        val recent = prefs.getString(key(email, "recent_order"), null)?.split('\n')?.toMutableList()
            ?: prefs.getStringSet(key(email, "recent"), emptySet()).orEmpty().toMutableList()
        // Removing first moves a replayed track to the front instead of listing it twice.
        recent.remove(selectionKey(track))
        recent.add(0, selectionKey(track))
        // The set and the ordered string are both cut to the 40 newest keys. They are written in
        // one edit, so they stay in step.
        prefs.edit()
            .putStringSet(key(email, "recent"), recent.take(40).toSet())
            .putString(key(email, "recent_order"), recent.take(40).joinToString("\n"))
            .putLong(key(email, "last_play"), System.currentTimeMillis())
            .putLong(key(email, "week"), week)
            .putInt(key(email, "weekly_plays"), weeklyPlays)
            .apply()
    }

    /**
     * Liking a track unhides it and hiding a track unlikes it. Working on copies keeps the sets
     * returned by getStringSet unchanged.
     */
    fun setPreference(context: Context, email: String, track: Track, liked: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val likes = prefs.getStringSet(key(email, "likes"), emptySet()).orEmpty().toMutableSet()
        val hidden = prefs.getStringSet(key(email, "hidden"), emptySet()).orEmpty().toMutableSet()
        if (liked) {
            likes.add(selectionKey(track))
            hidden.remove(selectionKey(track))
        } else {
            hidden.add(selectionKey(track))
            likes.remove(selectionKey(track))
        }
        prefs.edit()
            .putStringSet(key(email, "likes"), likes)
            .putStringSet(key(email, "hidden"), hidden)
            .apply()
    }

    fun recentTrackKeys(context: Context, email: String): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(key(email, "recent"), emptySet()).orEmpty()

    /**
     * Hidden tracks are dropped, then the rest are scored. Genre plays count 3 each and artist
     * plays 4 each. A like adds 25, a recent play subtracts 4, and 92–132 bpm adds 2. E.g. genre 2
     * plays, artist 1, liked, recent, 120 bpm gives 6+4+25-4+2=33.
     */
    fun recommendations(context: Context, email: String, tracks: List<Track>, limit: Int = 20): List<Track> {
        if (!isEnabled(context, email)) return emptyList()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val genres = counts(context, email, "genres")
        val artists = counts(context, email, "artists")
        val likes = prefs.getStringSet(key(email, "likes"), emptySet()).orEmpty()
        val hidden = prefs.getStringSet(key(email, "hidden"), emptySet()).orEmpty()
        val recent = prefs.getStringSet(key(email, "recent"), emptySet()).orEmpty()
        return tracks.asSequence()
            .filter { selectionKey(it) !in hidden }
            .map { track ->
                val genre = track.genre.ifBlank { track.category }.trim().lowercase()
                val artist = track.artist.trim().lowercase()
                var score = (genres[genre] ?: 0) * 3 + (artists[artist] ?: 0) * 4
                if (selectionKey(track) in likes) score += 25
                if (selectionKey(track) in recent) score -= 4
                if (track.bpm in 92..132) score += 2
                track to score
            }
            .sortedWith(compareByDescending<Pair<Track, Int>> { it.second }.thenBy { it.first.title })
            .map { it.first }
            .take(limit)
            .toList()
    }

    /**
     * Shuffles distinct tracks so that the same artist rarely plays twice in a row. With
     * useGenreBlocks, tracks are grouped into genre blocks in random order.
     */
    fun alternateVoiceTracks(
        context: Context,
        email: String,
        label: String,
        tracks: List<Track>,
        useGenreBlocks: Boolean
    ): List<Track> {
        val candidates = tracks.distinctBy { selectionKey(it) }
        // Zero or one distinct track is returned without touching the rotation counter.
        if (candidates.size < 2) return candidates

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val hidden = prefs.getStringSet(key(email, "hidden"), emptySet()).orEmpty()
        val recent = prefs.getStringSet(key(email, "recent"), emptySet()).orEmpty()

        // Each filter falls back to the previous list when it would remove everything, so
        // all-hidden or all-recent input still gives tracks.
        val visibleCandidates = candidates.filter { selectionKey(it) !in hidden }.ifEmpty { candidates }
        val freshCandidates = visibleCandidates.filter { selectionKey(it) !in recent }.ifEmpty { visibleCandidates }

        val normalizedRequest = normalizedVoiceText(label).replace(' ', '_').take(48).ifBlank { "seleccion" }
        val rotationKey = key(email, "voice_rotation_$normalizedRequest")
        val previousRotation = prefs.getInt(rotationKey, 0)
        val rotation = previousRotation + 1
        // The counter is per profile and normalized label, and it rises on every call, so
        // repeating the same request gives a new seed.
        prefs.edit().putInt(rotationKey, rotation).apply()

        // La semilla cambia en cada petición repetida para variar el orden.
        val seed = profileKey(email).hashCode() xor
            normalizedRequest.hashCode() xor
            (rotation * 1_000_003)
        val random = Random(seed)

        if (!useGenreBlocks) {
            return alternateArtists(random, freshCandidates)
        }

        val byGenre = freshCandidates.groupBy { voiceGenreFamily(it) }
        return byGenre.entries
            .shuffled(random)
            .flatMap { (_, genreTracks) -> alternateArtists(random, genreTracks) }
    }

    // Intercala los temas por artista para no repetir el mismo artista seguido.
    private fun alternateArtists(random: Random, source: List<Track>): List<Track> {
        // Tracks with a blank artist are keyed by themselves, so each one forms its own bucket.
        val buckets = source
            .shuffled(random)
            .groupBy { normalizedArtistName(it.artist).ifBlank { selectionKey(it) } }
            .mapValues { (_, artistTracks) -> artistTracks.shuffled(random).toMutableList() }
            .toMutableMap()

        val result = mutableListOf<Track>()
        // Each pass visits the remaining artists in a fresh random order and takes one track from
        // each. Empty buckets are dropped, so the loop ends once every track is placed.
        while (buckets.isNotEmpty()) {
            val artistKeys = buckets.keys.shuffled(random)
            for (artistKey in artistKeys) {
                val bucket = buckets[artistKey] ?: continue
                bucket.removeFirstOrNull()?.let(result::add)
                if (bucket.isEmpty()) buckets.remove(artistKey)
            }
        }
        return result
    }

    fun summary(context: Context, email: String): String {
        if (!isEnabled(context, email)) return "Personalización pausada"
        val genres = counts(context, email, "genres")
        val artists = counts(context, email, "artists")
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The total counts genre plays only, so plays that had no genre or category still produce
        // the getting-started message.
        val total = genres.values.sum()
        // Plays counted in an earlier week are not this week's.
        val thisWeek = prefs.getLong(key(email, "week"), -1L) == System.currentTimeMillis() / 604_800_000L
        val weeklyPlays = if (thisWeek) prefs.getInt(key(email, "weekly_plays"), 0) else 0
        if (total == 0) return "Escucha música y marca tus favoritas para conocerte mejor"
        // When counts tie, the first entry read from the stored JSON wins.
        val topGenre = genres.maxByOrNull { it.value }?.key.orEmpty()
            .replaceFirstChar { it.titlecase(Locale.ROOT) }
        val topArtist = artists.maxByOrNull { it.value }?.key.orEmpty()
            .replaceFirstChar { it.titlecase(Locale.ROOT) }
        // The artist part is left out when no artist has been counted.
        return "Esta semana: $weeklyPlays temas · te gusta $topGenre${if (topArtist.isBlank()) "" else " y $topArtist"}"
    }

    fun clear(context: Context, email: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prefix = profileKey(email) + "_"
        val editor = prefs.edit()
        // The enabled flag survives, so clearing history does not change whether personalization
        // is on.
        prefs.all.keys.filter { it.startsWith(prefix) && !it.endsWith("_enabled") }
            .forEach { editor.remove(it) }
        editor.apply()
    }
}
