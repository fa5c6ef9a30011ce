/*
 * Runs a two-deck DJ mixer over two MediaPlayer instances and exposes Compose state for the
 * tracks, play flags, crossfader, status text, beatgrid marks and sync lock. A deck loads
 * asynchronously and becomes usable only when its prepared callback sets its ready flag, so
 * transport, cue, downbeat and sync calls check that flag first. Each deck's volume is the product
 * of its loudness attenuation, its crossfader share and the audio-focus level, all recomputed in
 * applyVolumes. Beat sync takes the master from the crossfader side, sets the follower's speed,
 * snaps it into bar phase and then keeps correcting drift. An automatic mix waits for the master's
 * next bar, starts the other deck and sweeps the crossfader, all on a main-thread scope that
 * release() cancels.
 */
package com.cylavo.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProDjMixer(private val context: Context) {
    /**
     * Main dispatcher keeps the sync and mix loops on the same thread as the player calls and
     * Compose state writes; SupervisorJob stops one failed job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val playerA = djPlayer()
    private val playerB = djPlayer()
    /**
     * Set to true only by a deck's prepared listener, and cleared again on every load.
     */
    private var readyA = false
    private var readyB = false
    /**
     * Cue and downbeat positions are in milliseconds from MediaPlayer.currentPosition, and a new
     * load resets them to 0.
     */
    private var cueA = 0
    private var cueB = 0
    private var downbeatA = 0
    private var downbeatB = 0
    private var mixJob: Job? = null
    private var syncLockJob: Job? = null
    private var enhancerA: LoudnessEnhancer? = null
    private var enhancerB: LoudnessEnhancer? = null
    /**
     * These three factors multiply together in applyVolumes; audioFocusVolume drops to 0.28 while
     * ducked.
     */
    private var attenuationA = 1f; private var attenuationB = 1f; private var audioFocusVolume = 1f
    /**
     * Records which decks were playing when focus was lost with resume allowed, so that onGain
     * restarts only those decks.
     */
    private var resumeAAfterFocus = false
    private var resumeBAfterFocus = false
    /**
     * Loss cancels any pending mix and pauses both decks, gain restarts the recorded decks and
     * clears the flags, and duck or unduck only rescales the volumes.
     */
    private val audioFocus = DjAudioFocus(context,
        onLoss = {canResume ->
            // A mix waiting for its bar or fading stops too, so it cannot start a deck without focus.
            mixJob?.cancel()
            resumeAAfterFocus = canResume && runCatching{playerA.isPlaying}.getOrDefault(false); resumeBAfterFocus = canResume && runCatching{playerB.isPlaying}.getOrDefault(false)
            runCatching{if(playerA.isPlaying)playerA.pause()}; runCatching{if(playerB.isPlaying)playerB.pause()}; playingA=false; playingB=false; status="Pausado · otra aplicación está reproduciendo audio"
        },
        onGain = { runCatching{if(resumeAAfterFocus)playerA.start()}; runCatching{if(resumeBAfterFocus)playerB.start()}; playingA=resumeAAfterFocus; playingB=resumeBAfterFocus; resumeAAfterFocus=false; resumeBAfterFocus=false; status="DJ Pro reanudado" },
        onDuck = { audioFocusVolume=.28f; applyVolumes(); status="DJ Pro · volumen reducido para indicación de Maps" },
        onUnduck = { audioFocusVolume=1f; applyVolumes(); status="DJ Pro · volumen normal" }
    )

    /**
     * Observable by the UI but written only by this class.
     */
    var trackA by mutableStateOf<Track?>(null)
        private set
    var trackB by mutableStateOf<Track?>(null)
        private set
    var playingA by mutableStateOf(false)
        private set
    var playingB by mutableStateOf(false)
        private set
    /**
     * -1 is fully Deck A and 1 is fully Deck B; a value of 0 or less makes A the sync master.
     */
    var crossfader by mutableFloatStateOf(-1f)
        private set
    var status by mutableStateOf("Carga una canción en cada deck")
        private set
    var gridA by mutableStateOf(false)
        private set
    var gridB by mutableStateOf(false)
        private set
    var syncLocked by mutableStateOf(false)
        private set

    fun load(deck: String, track: Track) {
        // A new track breaks any phase lock, because the old beat offsets no longer apply.
        syncLocked=false; syncLockJob?.cancel(); val player = if (deck == "A") playerA else playerB
        // A mix armed or fading would start and fade the deck being reset.
        mixJob?.cancel()
        if (deck == "A") { readyA = false; playingA = false; trackA = track; downbeatA = 0; cueA = 0; gridA=false }
        else { readyB = false; playingB = false; trackB = track; downbeatB = 0; cueB = 0; gridB=false }
        status = "Analizando ${track.title} en Deck $deck…"
        runCatching {
            // reset returns the player to its idle state, which setDataSource needs on a player
            // that already had a source.
            player.reset()
            if (track.streamUrl.startsWith("content://")) player.setDataSource(context, Uri.parse(track.streamUrl))
            else player.setDataSource(track.streamUrl)
            player.setOnPreparedListener {
                // Gain is kept between -12 and 6 dB before it drives both the enhancer and the
                // attenuation factor.
                val loudnessGain = track.normalizationGainDb.coerceIn(-12f, 6f)
                // The previous enhancer is released before a new one is attached, so a reloaded
                // deck never holds two.
                if (deck == "A") { runCatching{enhancerA?.release()}; enhancerA = attachLoudnessGain(player, loudnessGain); attenuationA=normalizationAttenuation(loudnessGain) }
                else { runCatching{enhancerB?.release()}; enhancerB = attachLoudnessGain(player, loudnessGain); attenuationB=normalizationAttenuation(loudnessGain) }
                if (deck == "A") readyA = true else readyB = true
                applyVolumes(); status = "Deck $deck listo · ${if (track.bpm > 0) "${track.bpm} BPM" else "BPM pendiente"}"
            }
            player.setOnCompletionListener {
                if (deck == "A") playingA = false else playingB = false
            }
            // Preparation runs in the background; until the listener fires the deck stays not
            // ready and its controls are refused.
            player.prepareAsync()
        }.onFailure { status = "No se pudo cargar ${track.title}" }
    }

    fun toggle(deck: String) {
        val player = if (deck == "A") playerA else playerB
        val ready = if (deck == "A") readyA else readyB
        if (!ready) { status = "Primero carga y espera que el Deck $deck esté listo"; return }
        runCatching {
            if (player.isPlaying) player.pause() else {
                // This return exits toggle itself, because runCatching is inline, so the playing
                // flag stays unchanged when focus is denied.
                if(!audioFocus.request(true)) { status = "Otra aplicación está usando el audio"; return }
                player.start()
            }
            // The flag is read back from the player so it matches the real state even if start or
            // pause had no effect.
            if (deck == "A") playingA = player.isPlaying else playingB = player.isPlaying
        }
    }

    fun markDownbeat(deck: String) {
        val player = if (deck == "A") playerA else playerB
        val ready = if (deck == "A") readyA else readyB
        if (!ready) { status = "Carga el Deck $deck antes de marcar el compás"; return }
        // If reading the position fails, the downbeat falls back to the start of the track.
        val position = runCatching { player.currentPosition }.getOrDefault(0)
        if (deck == "A") { downbeatA = position; gridA=true } else { downbeatB = position; gridB=true }
        status = "Beatgrid Deck $deck: golpe 1 marcado en ${position / 1000f}s"
    }

    fun setCue(deck: String) {
        val player = if (deck == "A") playerA else playerB
        val ready = if (deck == "A") readyA else readyB
        if (!ready) return
        val position = runCatching { player.currentPosition }.getOrDefault(0)
        if (deck == "A") cueA = position else cueB = position
        status = "CUE guardado en Deck $deck"
    }

    fun jumpCue(deck: String) {
        val player = if (deck == "A") playerA else playerB
        val ready = if (deck == "A") readyA else readyB
        if (!ready) return
        val cue = if (deck == "A") cueA else cueB
        runCatching { player.seekTo(cue) }
        status = "Deck $deck regresó al CUE"
    }

    fun beatSync() {
        // The deck the crossfader leans toward is the master; at the centre (0) A stays master.
        val masterIsA = crossfader <= 0f
        val follower = if (masterIsA) playerB else playerA
        val master = if (masterIsA) playerA else playerB
        val masterTrack = if (masterIsA) trackA else trackB
        val followerTrack = if (masterIsA) trackB else trackA
        val masterBpm = masterTrack?.bpm ?: 0
        val followerBpm = followerTrack?.bpm ?: 0
        if (!readyA || !readyB || masterBpm <= 0 || followerBpm <= 0) {
            status = "BEAT SYNC necesita BPM válido en ambos decks"; return
        }
        // Example: master 128 BPM and follower 120 BPM give speed 1.0667. Ratios outside 0.85–1.15
        // are clamped.
        val speed = (masterBpm.toFloat() / followerBpm).coerceIn(.85f, 1.15f)
        runCatching {
            follower.playbackParams = PlaybackParams().setSpeed(speed).setPitch(1f)
            val masterBeat = 60_000f / masterBpm; val followerBeat = 60_000f / followerBpm
            val masterOffset = if (masterIsA) downbeatA else downbeatB; val followerOffset = if (masterIsA) downbeatB else downbeatA
            val masterBar = (masterBeat * 4f).toInt().coerceAtLeast(1)
            // Master position inside its bar, kept non-negative even before the downbeat. Example:
            // 128 BPM gives a bar of 1875 ms.
            val phase = (((master.currentPosition - masterOffset) % masterBar) + masterBar) % masterBar
            val followerBar = (followerBeat * 4f).toInt().coerceAtLeast(1)
            // Start of the follower's current bar measured from its downbeat; positions before the
            // downbeat snap to the downbeat itself.
            val barStart = followerOffset + ((follower.currentPosition - followerOffset).coerceAtLeast(0) / followerBar) * followerBar
            // Maps the master's bar phase into follower milliseconds. Example: phase 900 of 1875 ×
            // 1.0667 = 960 of a 2000 ms bar, 48% through both bars.
            val target = (phase * speed).toInt().coerceIn(0, followerBar - 1)
            follower.seekTo(barStart + target)
            startPhaseLock(masterIsA, speed, masterBpm, followerBpm)
            status = "BEAT LOCK: Deck ${if(masterIsA)"B" else "A"} siguiendo a $masterBpm BPM"
        }.onFailure { status = "Este teléfono no admite Beat Sync" }
    }
    /**
     * Runs until syncLocked is cleared or the job is cancelled; bar lengths and offsets are
     * captured once at start.
     */
    private fun startPhaseLock(masterIsA:Boolean,baseSpeed:Float,masterBpm:Int,followerBpm:Int){
        syncLockJob?.cancel(); syncLocked=true
        // Every 250 ms, pull the follower's bar phase back onto the master's: seek on large drift, nudge speed on small drift.
        syncLockJob=scope.launch{
            val follower=if(masterIsA)playerB else playerA; val master=if(masterIsA)playerA else playerB
            val followerOffset=if(masterIsA)downbeatB else downbeatA; val masterOffset=if(masterIsA)downbeatA else downbeatB
            val masterBar=(240_000f/masterBpm).toInt().coerceAtLeast(1); val followerBar=(240_000f/followerBpm).toInt().coerceAtLeast(1)
            while(syncLocked){delay(250)
                if(runCatching{master.isPlaying&&follower.isPlaying}.getOrDefault(false)){
                    val masterPhase=(((master.currentPosition-masterOffset)%masterBar)+masterBar)%masterBar
                    val followerPhase=(((follower.currentPosition-followerOffset)%followerBar)+followerBar)%followerBar
                    // Example with followerBar 2000: target 1950 and phase 50 give error 1900,
                    // which wraps to -100, a 100 ms backward seek to the nearest matching beat.
                    val targetPhase=((masterPhase*baseSpeed).toInt()%followerBar); var error=targetPhase-followerPhase
                    if(error>followerBar/2)error-=followerBar; if(error<-followerBar/2)error+=followerBar
                    // Drift under 45 ms instead adds a speed trim, for example error 30 gives
                    // 30/2000 × 0.08 = +0.0012, at most ±0.008.
                    if(abs(error)>45) follower.seekTo((follower.currentPosition+error).coerceAtLeast(0))
                    else {val correction=((error.toFloat()/followerBar)*.08f).coerceIn(-.008f,.008f); runCatching{follower.playbackParams=PlaybackParams().setSpeed((baseSpeed+correction).coerceIn(.85f,1.15f)).setPitch(1f)}}
                }
            }
        }
    }
    /**
     * The follower is the deck opposite the crossfader side, chosen by the same rule as beatSync;
     * the seek never goes below 0.
     */
    fun nudgeFollower(milliseconds:Int){val follower=if(crossfader<=0f)playerB else playerA; val ready=if(crossfader<=0f)readyB else readyA; if(!ready)return; runCatching{follower.seekTo((follower.currentPosition+milliseconds).coerceAtLeast(0))}; status="Fase ${if(milliseconds<0)"atrasada" else "adelantada"} ${abs(milliseconds)} ms"}

    fun adjustCrossfader(value: Float) {
        crossfader = value.coerceIn(-1f, 1f); applyVolumes()
    }

    private fun applyVolumes() {
        // Example: crossfader 0 gives each deck 0.5; -1 gives A 1 and B 0, before attenuation and
        // focus scaling.
        val leftTarget = ((1f - crossfader) / 2f).coerceIn(0f, 1f)
        val rightTarget = ((crossfader + 1f) / 2f).coerceIn(0f, 1f)
        runCatching { playerA.setVolume(attenuationA*leftTarget*audioFocusVolume, attenuationA*leftTarget*audioFocusVolume) }
        runCatching { playerB.setVolume(attenuationB*rightTarget*audioFocusVolume, attenuationB*rightTarget*audioFocusVolume) }
    }

    fun mixNow() {
        if (!readyA || !readyB) { status = "Carga los dos decks antes de mezclar"; return }
        if(!audioFocus.request(true)) { status = "Otra aplicación está usando el audio"; return }
        // Sets speed and phase lock before the incoming deck starts; a failed sync only changes
        // the status and the mix goes on.
        beatSync()
        val bpmA = trackA?.bpm ?: 0; val bpmB = trackB?.bpm ?: 0
        if (bpmA <= 0 || bpmB <= 0) return
        // Sweeps toward the side opposite where the crossfader now leans.
        val target = if (crossfader <= 0f) 1f else -1f
        val master = if (target > 0f) playerA else playerB
        val incoming = if (target > 0f) playerB else playerA
        mixJob?.cancel()
        mixJob = scope.launch {
            val masterBpm = (if (target > 0f) trackA else trackB)?.bpm ?: 0
            // Example at 128 BPM: beat 468 ms, bar 1872 ms.
            val beat = (60_000f / masterBpm).toLong().coerceAtLeast(1L)
            val bar = beat * 4L
            val startOffset = if (target > 0f) downbeatA else downbeatB
            val currentInBar = (((runCatching { master.currentPosition.toLong() }.getOrDefault(0L) - startOffset) % bar) + bar) % bar
            // The modulo makes the wait 0 when the master sits exactly on a bar line, instead of a
            // whole bar.
            val waitToEntry = (bar - currentInBar) % bar
            status = "BEAT SYNC armado · entrada en el próximo compás"
            delay(waitToEntry)
            runCatching { if (!incoming.isPlaying) incoming.start() }
            if (target > 0f) playingB = true else playingA = true
            // Sixteen beats at 128 BPM is 7488 ms, within the 4–12 s clamp, giving 149 steps of 50
            // ms.
            val start = crossfader; val duration = (beat * 16L).coerceIn(4_000L, 12_000L); val steps = (duration / 50L).toInt().coerceAtLeast(1)
            status = "Mezclando 4 compases · golpes sincronizados"
            // The range includes steps, so the last update lands exactly on the target.
            for (step in 0..steps) { adjustCrossfader(start + (target - start) * (step.toFloat() / steps)); delay(50L) }
            status = "Mezcla completada · Deck ${if (target > 0f) "B" else "A"} al aire"
        }
    }

    fun pauseAll() {
        syncLocked=false; syncLockJob?.cancel()
        mixJob?.cancel(); runCatching { if (playerA.isPlaying) playerA.pause() }; runCatching { if (playerB.isPlaying) playerB.pause() }
        // Clearing the resume flags and abandoning focus keeps a later focus gain from restarting
        // the decks.
        playingA = false; playingB = false; resumeAAfterFocus=false; resumeBAfterFocus=false; audioFocus.abandon(); status = "DJ Pro en pausa"
    }

    /**
     * Effects are released before their players, and cancelling the scope last stops any remaining
     * coroutine.
     */
    fun release() { pauseAll(); runCatching{enhancerA?.release()}; runCatching{enhancerB?.release()}; runCatching { playerA.release() }; runCatching { playerB.release() }; scope.cancel() }

    companion object {
        /**
         * Each deck plays as music under media usage, which sets how the system routes and manages
         * its audio focus.
         */
        private fun djPlayer(): MediaPlayer = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build())
        }
    }
}
