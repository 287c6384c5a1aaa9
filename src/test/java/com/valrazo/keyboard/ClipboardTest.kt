/*
 * Tests the clipboard features through a Kit-bound keyboard. Copies set on the system
 * ClipboardManager must appear as chips in the suggestion bar and be listed newest first in the
 * Clipboard panel. Entries there can be pinned, and pinned ones survive Clear. Snippets lists only
 * pinned entries from ClipboardStore. The incognito and clipboardHistory preferences limit what
 * the store keeps, and the tests that copy start a Kit before copying.
 */
package com.valrazo.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import com.valrazo.keyboard.data.ClipboardStore
import com.valrazo.keyboard.data.Prefs
import com.valrazo.keyboard.ui.IconButton
import com.valrazo.keyboard.ui.Icon
import com.valrazo.keyboard.ui.ListPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** K11: copies remembered and offered, the Clipboard and Snippets panels. */
@RunWith(RobolectricTestRunner::class)
class ClipboardTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Sets a plain-text primary clip labelled "t"; the !! fails the test if the clipboard service
     * is missing.
     */
    private fun copy(s: String) =
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("t", s))

    /**
     * Returns every TextView text in depth-first tree order, which the tests treat as row order;
     * it also includes non-row texts such as the Clear button.
     */
    private fun rowTitles(p: ListPanel) = Kit.all(p, TextView::class.java).map { it.text.toString() }

    @Test
    fun aCopyIsOfferedInTheBarAndTyped() {
        val k = Kit()
        copy("see you at 5")
        // The chip is matched by its tag holding the copied text, so the check does not depend on
        // how its label is drawn.
        val chip = Kit.all(k.bar, TextView::class.java).first { it.tag == "see you at 5" }
        chip.performClick()
        assertEquals("see you at 5", k.text)
    }

    @Test
    fun clipboardPanelPinsFirstAndClearKeepsPinned() {
        val k = Kit()
        copy("first copy"); copy("second copy")
        k.tool("Clipboard")
        var p = Kit.find<ListPanel>(k.root)!!
        assertEquals(View.VISIBLE, p.visibility)
        val titles = rowTitles(p)
        // The index of the newer copy must lie in 0 until the index of the older one, which also
        // fails if either is missing: -1 falls outside the range, and 0 until -1 is empty.
        assertTrue(titles.toString(), titles.indexOf("second copy") in 0 until titles.indexOf("first copy"))
        // pin the older one: it moves to the top
        val pinOf = { t: String -> Kit.all(p, IconButton::class.java).filter { it.icon == Icon.PIN || it.icon == Icon.PIN_ON } [rowTitles(p).filter { it.endsWith("copy") }.indexOf(t)] }
        pinOf("first copy").performClick()
        // The panel is looked up again after pinning, in case the list was rebuilt as a new view.
        p = Kit.find<ListPanel>(k.root)!!
        assertTrue(rowTitles(p).indexOf("first copy") < rowTitles(p).indexOf("second copy"))
        Kit.all(p, TextView::class.java).first { it.text == "Clear" }.performClick()
        // Clear leaves only the pinned entry in the store.
        assertEquals(listOf("first copy"), ClipboardStore(app).list().map { it.text })
        assertTrue("second copy" !in rowTitles(p))
    }

    @Test
    fun snippetsListThePinnedAndTypeThem() {
        val store = ClipboardStore(app)
        store.add("my address"); store.add("loose")
        store.togglePin(store.list().first { it.text == "my address" })
        val k = Kit()
        k.tool("Snippets")
        val p = Kit.find<ListPanel>(k.root)!!
        assertTrue("loose" !in rowTitles(p))
        // The click goes to the title's grandparent, two levels up, rather than to the text view
        // itself.
        Kit.all(p, TextView::class.java).first { it.text == "my address" }.let { (it.parent.parent as View).performClick() }
        assertEquals("my address", k.text)
    }

    @Test
    fun incognitoRecordsNoCopy() {
        Prefs(app).incognito = true
        Kit()
        copy("secret")
        assertTrue(ClipboardStore(app).list().isEmpty())
    }

    @Test
    fun withoutHistoryOnlyTheLatestCopyIsKept() {
        Prefs(app).clipboardHistory = false
        Kit()
        copy("one"); copy("two")
        // With history off, the second copy replaces the first instead of being added.
        assertEquals(listOf("two"), ClipboardStore(app).list().map { it.text })
    }
}
