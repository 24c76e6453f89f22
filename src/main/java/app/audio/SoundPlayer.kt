package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.SoundPool
import app.audio.SoundEffect.SoundSource
import kotlin.math.sin

/**
 * Plays resource sounds through one shared SoundPool. Each generated tone gets a new static
 * AudioTrack.
 */
class SoundPlayer {

    private val soundPool: SoundPool = SoundPool.Builder().also {
        val audioAttribBuilder = AudioAttributes.Builder()
        audioAttribBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        it.setAudioAttributes(audioAttribBuilder.build())

        // max number of simultaneously playing streams
        it.setMaxStreams(5)
    }.build()

    /**
     * Maps each resource to the sample id returned by SoundPool.load.
     */
    private val audioFiles = HashMap<SoundResource, Int>()

    /**
     * The most recently created tone track, released when the next one is created.
     */
    private var toneTrack: AudioTrack? = null

    /**
     * Once true, play does nothing.
     */
    var released: Boolean = false
        set(value) {
            if (value && !field) {
                soundPool.release()
                audioFiles.clear()
                toneTrack?.release()
                toneTrack = null
            }
            field = value
        }

    fun play(context: Context, sound: SoundEffect) {

        // no operation if released
        if (released)
            return

        when (sound.source) {
            SoundSource.FILE -> {
                val resource: SoundResource = sound.data as SoundResource
                if (!audioFiles.containsKey(resource)) {
                    // Loading is asynchronous, so the sound plays from the load-complete callback.
                    // That callback re-enters play, which finds the id in the map and takes the
                    // play branch. The pool holds one listener, and each new load replaces it.
                    soundPool.setOnLoadCompleteListener { _, _, _ ->
                        this.play(context, sound)
                    }
                    audioFiles[resource] = soundPool.load(context, resource.resId, 1)
                } else
                    soundPool.play(
                        audioFiles[resource]!!,
                        1f, 1f, 0, resource.streamType, 1f
                    )
            }
            SoundSource.GENERATED -> {
                val tone: GeneratedTone = sound.data as GeneratedTone

                // Tones are synthesized once per frequency and then reused from
                // SoundCache.toneCache.
                val toneByteArray =
                    if (SoundCache.toneCache.containsKey(tone.frequency))
                        SoundCache.toneCache.getValue(tone.frequency)
                    else {
                        // allocate 2 bytes per sample as we use 16 bit PCM audio data
                        val byteArray = ByteArray(SoundCache.SAMPLE_COUNT * 2)

                        // generate samples
                        for (i in 0 until SoundCache.SAMPLE_COUNT) {
                            // time of the sample in seconds at a sampling rate of 16000 Hz
                            val time: Double = i / 16000.0

                            // set the volume of the current sample depending of its position in the sample array
                            when {
                                // 1) initial silence
                                time <= SoundCache.sustainLevel ->
                                    SoundCache.samples[i] = 0.0

                                // 2) final silence
                                time >= 0.9 - SoundCache.decayLevel ->
                                    SoundCache.samples[i] = 0.0

                                else -> {
                                    // The envelope spans 0.9 s at 16000 samples per second:
                                    // silence, a linear rise over attackLevel, full volume, a
                                    // linear fall over releaseLevel, then silence.
                                    val vol = if (time >= SoundCache.sustainLevel &&
                                        (time - SoundCache.sustainLevel) < SoundCache.attackLevel) {
                                        // 3) ramp up from initial silence
                                        (time - SoundCache.sustainLevel) / SoundCache.attackLevel
                                    } else if ((0.9 - time) <= (SoundCache.releaseLevel + SoundCache.decayLevel)) {
                                        // 4) ramp down to final silence
                                        (0.9 - SoundCache.decayLevel - time) /
                                            SoundCache.releaseLevel
                                    } else {
                                        // 5) everything else is full volume
                                        1.0
                                    }
                                    // write the tone data to the samples array
                                    SoundCache.samples[i] = vol * sin(
                                        2 * Math.PI * i / (16000 / tone.frequency)
                                    )
                                }
                            }
                        }

                        // convert the samples array to a byte array containing 16 bit PCM data to play later
                        val rampUpDownSamples = SoundCache.SAMPLE_COUNT / 20
                        // j indexes samples and idx indexes bytes, so idx stays 2 * j.
                        var j = 0
                        var idx = 0

                        // 1) from 0 to 100%
                        while (j < rampUpDownSamples) {
                            // Adds a linear fade-in over the first 1/20 of the samples, on top of
                            // the envelope. Halfway through the ramp the amplitude is halved, then
                            // it is scaled to the 16-bit range.
                            val newSample: Short =
                                (SoundCache.samples[j] * 32767.toDouble() * j / rampUpDownSamples.toDouble()).toInt().toShort()

                            // in 16 bit wav PCM, first byte is the low order byte
                            byteArray[idx++] = (newSample.toInt() and 0x00ff).toByte()
                            // Little-endian output. A sample of -2 is written as 0xFE, then 0xFF.
                            byteArray[idx++] = ((newSample.toInt() and 0xff00) ushr 8).toByte()
                            j++
                        }

                        // 2) full volume during most of the tone
                        while (j < SoundCache.SAMPLE_COUNT - rampUpDownSamples) {
                            // Samples in [-1, 1] map to [-32767, 32767].
                            val newSample: Short = (SoundCache.samples[j] * 32767).toInt().toShort()

                            // in 16 bit wav PCM, first byte is the low order byte
                            byteArray[idx++] = (newSample.toInt() and 0x00ff).toByte()
                            byteArray[idx++] = ((newSample.toInt() and 0xff00) ushr 8).toByte()
                            j++
                        }

                        // 3) from 100% to 0%
                        while (j < SoundCache.SAMPLE_COUNT) {
                            // Mirrors the fade-in. The factor falls from 1 toward
                            // 1/rampUpDownSamples at the last sample.
                            val newSample: Short =
                                (SoundCache.samples[j] * 32767.toDouble() * (SoundCache.SAMPLE_COUNT - j).toDouble() / rampUpDownSamples.toDouble()).toInt().toShort()

                            // in 16 bit wav PCM, first byte is the low order byte
                            byteArray[idx++] = (newSample.toInt() and 0x00ff).toByte()
                            byteArray[idx++] = ((newSample.toInt() and 0xff00) ushr 8).toByte()
                            j++
                        }

                        // cache generated tone data in byteArray
                        SoundCache.toneCache[tone.frequency] = byteArray
                        byteArray
                    }

                // create an AudioTrack based on the constructed tone byte array and play it
                toneTrack?.release()
                toneTrack = AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    16000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    toneByteArray.size,
                    AudioTrack.MODE_STATIC
                ).apply {
                    // In MODE_STATIC the whole buffer must be written before play, and the buffer
                    // size equals the byte array size.
                    write(toneByteArray, 0, toneByteArray.size)
                    // The loop covers all SAMPLE_COUNT frames. tone.channelCount is passed as the
                    // loop count.
                    setLoopPoints(0, SoundCache.SAMPLE_COUNT, tone.channelCount)
                    play()
                }
            }
            // a FROM_NOTIFICATIONS effect has no sound of its own here
            SoundSource.FROM_NOTIFICATIONS -> {}
        }
    }
}
