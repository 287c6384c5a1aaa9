/*
 * Renders the service's views to bitmaps and captures audio written to AudioTrack through
 * ShadowAudioTrack's listener, to check the look and sound preferences. Each preference is changed
 * through Prefs and then applied either by onStartInputView(info, true) or by building a new Kit.
 * Written sound buffers are compared by peak amplitude and by their raw bytes.
 */
package com.valrazo.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioFormat
import android.media.AudioTrack
import android.view.View
import com.valrazo.keyboard.data.Prefs
import com.valrazo.keyboard.ime.KeyType
import com.valrazo.keyboard.ime.KeyboardService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import kotlin.math.abs

/** K18: key-cap styles, key sounds, custom colours and the background image, as the service shows them. */
@RunWith(RobolectricTestRunner::class)
class LookTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs(app)

    private fun render(v: View): Bitmap =
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    @Test
    fun everyKeyStyleDrawsDifferently() {
        val k = Kit()
        // add returns false when a style's full pixel array equals an earlier style's, which fails
        // the assertion.
        val seen = HashSet<List<Int>>()
        for (style in 0..7) {
            prefs.keyStyle = style
            // Restarts the input view so the new style is applied, then lays it out again before
            // rendering.
            k.service.onStartInputView(k.info, true)
            k.layout()
            val b = render(k.kv)
            val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            assertTrue("style $style looks like another", seen.add(px.toList()))
        }
    }

    /**
     * Holds one entry per write, in order: the track and the bytes it received.
     */
    private val written = ArrayList<Pair<AudioTrack, ByteArray>>()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { t: AudioTrack, b: ByteArray, _: AudioFormat -> written.add(t to b) }

    /**
     * The listener is registered on the shadow class, not on this instance, so it is removed after
     * each test.
     */
    @After
    fun quiet() = ShadowAudioTrack.removeAudioDataListener(listener)

    /**
     * Reads the bytes as 16-bit little-endian signed samples and returns the largest absolute
     * value. The low byte is masked so it does not sign-extend, and toShort restores the sign; for
     * example, 0x00, 0x80 gives -32768, so 32768.
     */
    private fun peak(b: ByteArray) = (0 until b.size / 2).maxOf { abs(((b[2 * it + 1].toInt() shl 8) or (b[2 * it].toInt() and 0xFF)).toShort().toInt()) }

    @Test
    fun keyPressPlaysItsPackAtTheSetVolume() {
        ShadowAudioTrack.addAudioDataListener(listener)
        prefs.sound = true
        prefs.soundVolume = 100
        val k = Kit()
        k.tap("a")
        // single() requires exactly one write for the first press.
        val loud = written.single().second
        prefs.soundVolume = 50
        k.service.onStartInputView(k.info, true)
        k.tap("a"); k.tap(KeyType.SPACE)
        // After the first write, the next two are the press of "a" at half volume and the space
        // press.
        val (half, space) = written.drop(1).map { it.second }
        // Halving the volume must halve the peak, within ±2.
        assertEquals(peak(loud) / 2.0, peak(half).toDouble(), 2.0)
        // The space key must play a different sound from a letter.
        assertNotEquals(half.toList(), space.toList())
        prefs.soundType = 2
        // Restarts the input view so the new soundType takes effect before the next press.
        k.service.onStartInputView(k.info, true)
        k.tap("a")
        assertNotEquals(half.toList(), written.last().second.toList())
    }

    /** The colour just inside the keyboard's top-left corner, between the keys. */
    private fun background(k: Kit): Int {
        val b = render(k.root)
        // Reads the pixel one column in from the left and two rows above the bottom.
        return b.getPixel(1, b.height - 2)
    }

    @Test
    fun customColourAndBackgroundImageReachTheKeyboard() {
        // toInt() is needed because the ARGB literal is larger than Int.MAX_VALUE.
        prefs.customBg = 0xFF123456.toInt()
        assertEquals(0xFF123456.toInt(), background(Kit()))
        val red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Writes the image to the file the service reads. With bgDim at 0, the sampled pixel must
        // be exactly red.
        KeyboardService.backgroundFile(app).outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        prefs.bgImage = true
        prefs.bgDim = 0
        assertEquals(Color.RED, background(Kit()))
    }
}
