/*
 * Synthesises short PCM clicks and plays them through one streaming AudioTrack. prepare builds
 * four clips per pack and creates the track once: one default clip, used for any key type without
 * its own, plus pitch variants for space, delete and enter. It does nothing when that pack is
 * already prepared with a live track. play calls prepare itself, scales the chosen clip by the
 * volume and writes it without blocking, so a full buffer can cut a click short instead of
 * stalling typing. release frees the track and makes the next prepare rebuild everything.
 */
package com.valrazo.keyboard.ime

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Key clicks made in code (no sound files): each pack (Prefs.soundType) is a short
 * decaying tone with its own pitch, length and noise; space, delete and enter
 * get a lower or higher variant of the letter click.
 */
class KeySounds(@Suppress("UNUSED_PARAMETER") context: Context) {

    private class Pack(val freq: Float, val ms: Int, val decay: Float, val noise: Float)

    private var track: AudioTrack? = null
    private var preparedType = -1
    private val clips = HashMap<KeyType?, ShortArray>()

    fun prepare(soundType: Int) {
        if (preparedType == soundType && track != null) return
        // Pack numbers outside the list clamp to the first or last pack.
        val p = PACKS[soundType.coerceIn(0, PACKS.size - 1)]
        clips.clear()
        // The null key holds the default clip that play falls back to.
        clips[null] = clip(p, 1f)
        clips[KeyType.SPACE] = clip(p, 0.7f)
        clips[KeyType.DELETE] = clip(p, 0.85f)
        clips[KeyType.ENTER] = clip(p, 1.3f)
        if (track == null) track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(RATE / 5 * 2)
            .build()
        preparedType = soundType
    }

    /** Plays the click for [keyType] at [volume] percent (10..100). */
    fun play(soundType: Int, volume: Int, keyType: KeyType) {
        prepare(soundType)
        val t = track ?: return
        val pcm = clips[keyType] ?: clips[null] ?: return
        val v = volume.coerceIn(0, 100) / 100f
        // Samples are written as little-endian 16-bit PCM, low byte first; at volume 40, a sample
        // of 24000 becomes 9600.
        val bytes = ByteArray(pcm.size * 2)
        for (i in pcm.indices) {
            val s = (pcm[i] * v).toInt()
            bytes[2 * i] = s.toByte(); bytes[2 * i + 1] = (s shr 8).toByte()
        }
        runCatching {
            t.play()
            t.write(bytes, 0, bytes.size, AudioTrack.WRITE_NON_BLOCKING)
        }
    }

    fun release() {
        track?.release()
        track = null
        // Resetting the type forces the next prepare to rebuild the clips and the track.
        preparedType = -1
    }

    private fun clip(p: Pack, pitch: Float): ShortArray {
        // Clip length in samples: a 30 ms pack gives 22050 × 30 / 1000 = 661 samples.
        val n = RATE * p.ms / 1000
        // A fixed seed makes each clip's noise the same every time it is built.
        var seed = 12345
        // Tone and noise are mixed by the pack's noise share, so each value stays within ±1 before
        // the envelope. The 24000 scale therefore fits the 16-bit range.
        return ShortArray(n) { i ->
            val t = i.toFloat() / RATE
            seed = seed * 1103515245 + 12345
            // Takes 15 bits of the congruential state and maps 0..32767 onto roughly -1..1.
            val noise = ((seed ushr 16) and 0x7FFF) / 16384f - 1f
            val s = (1 - p.noise) * sin(2 * PI * p.freq * pitch * t).toFloat() + p.noise * noise
            (s * exp(-t * p.decay) * 24000).toInt().toShort()
        }
    }

    companion object {
        private const val RATE = 22050
        val NAMES = listOf("Click", "Soft tap", "Typewriter", "Bubble", "Wood block")
        private val PACKS = listOf(
            Pack(1800f, 30, 160f, 0.25f),
            Pack(600f, 45, 90f, 0.1f),
            Pack(2400f, 40, 120f, 0.7f),
            Pack(900f, 60, 60f, 0f),
            Pack(1200f, 35, 140f, 0.4f),
        )
    }
}
