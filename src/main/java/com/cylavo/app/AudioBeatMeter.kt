/*
 * Turns FFT data from an audio session into Compose state for visuals: energy, bass, a 48-band
 * spectrum and a beat counter. attach sets up an android Visualizer whose callback computes levels
 * and detects beats on the capture thread, then posts smoothed values to the main thread. release
 * frees the Visualizer, while calm only resets the displayed values.
 */
package com.cylavo.app

import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.sqrt

internal class AudioBeatMeter {
    var energy by mutableFloatStateOf(0.18f)
        private set

    var bass by mutableFloatStateOf(0.12f)
        private set

    /**
     * Counts detected beats; attach resets it to zero.
     */
    var beat by mutableIntStateOf(0)
        private set

    var spectrum by mutableStateOf(List(48) { 0.08f })
        private set

    val lastBeatTimestamp: Long
        get() = lastBeatAt

    private val mainHandler = Handler(Looper.getMainLooper())
    private var visualizer: Visualizer? = null
    private var averageEnergy = 0.08f
    /**
     * Written from the capture callback and read via lastBeatTimestamp, so it is volatile.
     */
    @Volatile
    private var lastBeatAt = 0L
    private var lastFrameAt = 0L

    fun attach(audioSessionId: Int) {
        releaseVisualizer()
        lastBeatAt = 0L
        beat = 0
        // Non-positive session ids leave the meter detached after the old Visualizer is released.
        if (audioSessionId <= 0) return

        // Any exception while creating the Visualizer is swallowed, leaving visualizer null.
        runCatching {
            val nextVisualizer = Visualizer(audioSessionId).apply {
                val captureSizeRange = Visualizer.getCaptureSizeRange()
                captureSize = 512.coerceIn(captureSizeRange[0], captureSizeRange[1])
                setDataCaptureListener(
                    object : Visualizer.OnDataCaptureListener {
                        override fun onWaveFormDataCapture(
                            visualizer: Visualizer?,
                            waveform: ByteArray?,
                            samplingRate: Int
                        ) = Unit

                        override fun onFftDataCapture(
                            visualizer: Visualizer?,
                            fft: ByteArray?,
                            samplingRate: Int
                        ) {
                            if (fft == null || fft.size < 32) return
                            val now = System.currentTimeMillis()
                            // Skips frames under 38 ms apart, capping updates near 26 per second.
                            if (now - lastFrameAt < 38L) return
                            lastFrameAt = now

                            val bins = 48
                            val next = MutableList(bins) { 0.04f }
                            var totalEnergy = 0f
                            var bassEnergy = 0f
                            for (index in 0 until bins) {
                                // Quadratic bin mapping gives the low end more resolution.
                                val curved = index / (bins - 1f)
                                // With a 512-byte FFT the range is 253, so bin 0 maps to position
                                // 1, bin 24 to 66 and bin 47 to 254, byte 508.
                                val position = (1f + curved * curved * ((fft.size / 2) - 3)).toInt()
                                // Android FFT bytes hold the real part at 2k and the imaginary
                                // part at 2k+1; the floor skips the DC and Nyquist bytes and the
                                // ceiling keeps byteIndex+1 inside the array.
                                val byteIndex = (position * 2).coerceIn(2, fft.size - 2)
                                val real = fft[byteIndex].toFloat()
                                val imaginary = fft[byteIndex + 1].toFloat()
                                val magnitude = sqrt(real * real + imaginary * imaginary) / 64f
                                val normalized = sqrt(magnitude.coerceIn(0f, 1f)).coerceIn(0.035f, 1f)
                                next[index] = normalized
                                totalEnergy += normalized
                                if (index < 11) bassEnergy += normalized
                            }

                            val currentEnergy = (totalEnergy / next.size).coerceIn(0f, 1f)
                            val currentBass = (bassEnergy / 11f).coerceIn(0f, 1f)
                            averageEnergy = averageEnergy * 0.94f + currentEnergy * 0.06f
                            // For example a running average of 0.20 gives a threshold of 0.26,
                            // while 0.10 gives 0.13, raised to 0.22.
                            val threshold = (averageEnergy * 1.30f).coerceAtLeast(0.22f)
                            // Beats also need 145 ms since the previous one.
                            val fired = currentBass > threshold && now - lastBeatAt > 145L
                            if (fired) {
                                lastBeatAt = now
                            }

                            // Posted to the main looper, where each value is blended with its
                            // previous one, weighting the new frame 66 to 72 percent.
                            mainHandler.post {
                                energy = energy * 0.34f + currentEnergy * 0.66f
                                bass = bass * 0.30f + currentBass * 0.70f
                                val previous = spectrum
                                spectrum = next.mapIndexed { index, value ->
                                    previous.getOrElse(index) { 0.05f } * 0.28f + value * 0.72f
                                }
                                if (fired) beat++
                            }
                        }
                    },
                    Visualizer.getMaxCaptureRate() / 3,
                    false,
                    true
                )
                enabled = true
            }
            visualizer = nextVisualizer
        }
    }

    /**
     * Leaves the Visualizer running, so an attached session overwrites these values on its next
     * frame; beat is unchanged.
     */
    fun calm() {
        energy = 0.18f
        bass = 0.12f
        spectrum = List(48) { 0.08f }
    }

    private fun releaseVisualizer() {
        // Wrapped separately so a failed disable still lets release run.
        runCatching { visualizer?.enabled = false }
        runCatching { visualizer?.release() }
        visualizer = null
    }

    fun release() {
        releaseVisualizer()
    }
}
