package com.cylavo.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder
import kotlin.math.sqrt

/** Loudness of an audio source in windows of [windowMillis]: overall RMS and the voice band's (300 Hz to 3.4 kHz). */
internal class AudioLevels(val windowMillis: Int, val rms: FloatArray, val voice: FloatArray, val durationMillis: Int) {
    fun audible(i: Int) = rms[i] >= AUDIBLE_RMS
    // The voice band carries most of the window and is loud on its own.
    fun vocal(i: Int) = voice[i] >= 0.03f && voice[i] >= rms[i] * 0.5f
    fun millis(i: Int) = i * windowMillis

    companion object {
        const val AUDIBLE_RMS = 0.01f
    }
}

/**
 * Decodes [url] (http or content://) with MediaExtractor and MediaCodec, up to [limitMillis], and
 * measures it. Throws when the source can't be read; the analyses turn that into their defaults.
 */
internal fun Context.decodeAudioLevels(url: String, limitMillis: Int = Int.MAX_VALUE, windowMillis: Int = 50): AudioLevels {
    val extractor = MediaExtractor()
    try {
        if (url.startsWith("content://")) extractor.setDataSource(this, Uri.parse(url), null) else extractor.setDataSource(url)
        val track = (0 until extractor.trackCount).first {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/")
        }
        val format = extractor.getTrackFormat(track)
        extractor.selectTrack(track)
        val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
        val windowFrames = (rate * windowMillis / 1000).coerceAtLeast(1)
        val maxFrames = if (limitMillis == Int.MAX_VALUE) Long.MAX_VALUE else limitMillis.toLong() * rate / 1000
        val rms = ArrayList<Float>()
        val voice = ArrayList<Float>()
        // One-pole high-pass at 300 Hz then low-pass at 3.4 kHz keep the voice band.
        val highPass = 1f / (1f + 2f * Math.PI.toFloat() * 300f / rate)
        val lowPass = (2f * Math.PI.toFloat() * 3_400f / rate).let { it / (1f + it) }
        var previousIn = 0f
        var previousHigh = 0f
        var band = 0f
        var sum = 0.0
        var voiceSum = 0.0
        var inWindow = 0
        var frames = 0L
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var sourceEnded = false
            var idle = 0
            while (frames < maxFrames && idle < 50) {
                if (!inputDone) {
                    val input = codec.dequeueInputBuffer(10_000)
                    if (input >= 0) {
                        val size = if (sourceEnded) -1 else extractor.readSampleData(codec.getInputBuffer(input)!!, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                            sourceEnded = !extractor.advance()
                        }
                    }
                }
                val output = codec.dequeueOutputBuffer(info, 10_000)
                if (output < 0) {
                    if (inputDone) idle++
                    continue
                }
                idle = 0
                val samples = codec.getOutputBuffer(output)!!.apply { position(info.offset); limit(info.offset + info.size) }
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                while (samples.remaining() >= channels && frames < maxFrames) {
                    var value = 0f
                    repeat(channels) { value += samples.get() / 32768f }
                    value /= channels
                    val high = highPass * (previousHigh + value - previousIn)
                    previousIn = value
                    previousHigh = high
                    band += lowPass * (high - band)
                    sum += value * value
                    voiceSum += band * band
                    frames++
                    if (++inWindow == windowFrames) {
                        rms += sqrt(sum / inWindow).toFloat()
                        voice += sqrt(voiceSum / inWindow).toFloat()
                        sum = 0.0; voiceSum = 0.0; inWindow = 0
                    }
                }
                codec.releaseOutputBuffer(output, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        } finally {
            runCatching { codec.stop() }
            codec.release()
        }
        val decodedMillis = (frames * 1000 / rate).toInt()
        val durationMillis = if (format.containsKey(MediaFormat.KEY_DURATION)) (format.getLong(MediaFormat.KEY_DURATION) / 1000).toInt() else decodedMillis
        return AudioLevels(windowMillis, rms.toFloatArray(), voice.toFloatArray(), maxOf(durationMillis, decodedMillis))
    } finally {
        extractor.release()
    }
}
