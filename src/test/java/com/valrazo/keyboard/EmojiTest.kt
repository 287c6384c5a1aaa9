/*
 * Drives the emoji panel from a Kit. open taps the emoji key and waits for the grid to fill. cells
 * collects the clickable EmojiCell views and reads each glyph through reflection; the tests then
 * click, long-press or search by typing on the keys. The search entry is reached by position, as
 * the first child of the first child of the panel's first child. With emojiAsImage on, a tap sends
 * a content URI to the editor's receive-content listener instead of text.
 */
package com.valrazo.keyboard

import android.view.ContentInfo
import android.view.View
import android.view.ViewGroup
import com.valrazo.keyboard.data.Prefs
import com.valrazo.keyboard.ime.KeyType
import com.valrazo.keyboard.ui.EmojiPanel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** K10: the emoji panel opened from the keyboard, its grid, tones, search and image commits. */
@RunWith(RobolectricTestRunner::class)
class EmojiTest {
    private fun open(k: Kit): EmojiPanel {
        k.tap(KeyType.EMOJI)
        val p = Kit.find<EmojiPanel>(k.root)!!
        // Polls up to 100 times, each time sleeping 30 ms, draining the main looper and laying out
        // again, which is about 3 s of sleep. If the grid is still empty it returns anyway, and
        // the callers' first() then fails.
        repeat(100) { if (cells(k, p).isEmpty()) { Thread.sleep(30); Kit.idle(); k.layout() } }
        return p
    }

    /** The emoji cells the grid shows, with their glyphs. */
    private fun cells(k: Kit, p: EmojiPanel): List<Pair<View, String>> {
        // Lays out before walking the tree, so the cells reflect the current query.
        k.layout()
        // Cells are matched by the simple class name, since EmojiCell is not referenced as a type
        // here; only clickable ones count.
        return Kit.all(p, View::class.java).filter { it.javaClass.simpleName == "EmojiCell" && it.isClickable }
            .map { it to glyph(it) }
    }

    /**
     * Calls getText by reflection; the cast fails if it returns anything but a String.
     */
    private fun glyph(v: View) = v.javaClass.getMethod("getText").apply { isAccessible = true }.invoke(v) as String

    @Test
    fun tappingAnEmojiTypesIt() {
        val k = Kit()
        val p = open(k)
        assertEquals(View.VISIBLE, p.visibility)
        // Opening the panel hides the key view.
        assertEquals(View.GONE, k.kv.visibility)
        val (cell, glyph) = cells(k, p).first()
        cell.performClick()
        assertEquals(glyph, k.text)
    }

    @Test
    fun longPressOffersSkinTones() {
        val k = Kit()
        val p = open(k)
        (((p.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        k.type("thumbs")
        // Among the results for "thumbs", the first long-clickable cell is long-pressed; its tone
        // variants then appear among the grid's cells.
        cells(k, p).first { it.first.isLongClickable }.first.performLongClick()
        // A variant is recognised by ending with the 🏽 skin-tone modifier.
        val tone = cells(k, p).first { it.second.endsWith("🏽") }
        tone.first.performClick()
        assertEquals(tone.second, k.text)
    }

    @Test
    fun searchingByTypingOnTheKeys() {
        val k = Kit()
        val p = open(k)
        (((p.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        // Opening search shows the keys again, so letters can be typed into the query.
        assertEquals(View.VISIBLE, k.kv.visibility)
        k.type("heart")
        assertEquals("heart", p.query)
        val found = cells(k, p).map { it.second }
        assertTrue(found.toString(), found.isNotEmpty() && "❤️" in found)
        // DELETE shortens the query while the field stays empty.
        k.tap(KeyType.DELETE)
        assertEquals("hear", p.query)
        assertEquals("", k.text)
    }

    @Test
    fun emojiAsImageOpensThroughTheProvider() {
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).emojiAsImage = true
        var got: ContentInfo? = null
        // The editor accepts only image/png content; the listener keeps what arrives and returns
        // null, meaning all of it was consumed.
        val k = Kit { it.setOnReceiveContentListener(arrayOf("image/png")) { _, c -> got = c; null } }
        val p = open(k)
        cells(k, p).first().first.performClick()
        val uri = got!!.clip.getItemAt(0).uri
        assertEquals("com.valrazo.keyboard.emoji", uri.authority)
        assertEquals("image/png", app.contentResolver.getType(uri))
        // Reads the first four bytes through the provider, so the URI must serve data and not only
        // declare a type.
        val head = app.contentResolver.openInputStream(uri)!!.use { it.readNBytes(4) }
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), head)
        // An image commit types no text.
        assertEquals("", k.text)
    }
}
