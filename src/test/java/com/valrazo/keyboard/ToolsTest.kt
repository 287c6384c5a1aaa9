/*
 * Checks the tools row. Tools must act on the edited field, an added tool must survive a fresh
 * Kit, and the resize, one-handed and floating tools change the keyboard's geometry and keep it in
 * Prefs. drag sends a down, a move and an up to one view, which is how the resize overlay and the
 * floating handle are moved. k.layout() runs after each action and before any size or position is
 * read. A second Kit serves as the restart.
 */
package com.valrazo.keyboard

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.valrazo.keyboard.data.Prefs
import com.valrazo.keyboard.ui.Icon
import com.valrazo.keyboard.ui.IconButton
import com.valrazo.keyboard.ui.ResizeOverlay
import com.valrazo.keyboard.ui.Tool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** K14–K17: the tools row and its editor, resize, one-handed and floating keyboard. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val prefs get() = Prefs(RuntimeEnvironment.getApplication())

    /**
     * All three events share downTime t, 20 ms apart; move and up end at the same point, so the
     * gesture's delta is (x1 - x0, y1 - y0).
     */
    private fun drag(v: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y1, 0))
    }

    @Test
    fun copyAndPasteToolsActOnTheField() {
        // Set before Kit() so that only these three tools are offered.
        prefs.toolbarTools = "SELECT_ALL,COPY,PASTE"
        val k = Kit()
        k.type("ab")
        k.tool("Select all"); k.tool("Copy")
        // Collapses the selection to after ab, so paste appends instead of replacing the selected
        // text.
        k.edit.setSelection(2)
        k.tool("Paste")
        assertEquals("abab", k.text)
    }

    @Test
    fun addedToolIsKeptAfterARestart() {
        val k = Kit()
        // The editor flow: grid, then plus, then the last Hide keyboard entry, then Done, which
        // must save the list.
        Kit.all(k.bar, IconButton::class.java).first { it.icon == Icon.GRID }.performClick()
        Kit.all(k.bar, IconButton::class.java).first { it.icon == Icon.PLUS }.performClick()
        Kit.all(k.bar, IconButton::class.java).last { it.contentDescription == "Hide keyboard" }.performClick()
        Kit.all(k.bar, TextView::class.java).first { it.text == "Done" }.performClick()
        val again = Kit()
        // Tool.parse reads the comma-separated form that toolbarTools holds.
        assertTrue(Tool.HIDE in Tool.parse(prefs.toolbarTools))
        assertTrue(Kit.all(again.bar, IconButton::class.java).any { it.contentDescription == "Hide keyboard" })
    }

    @Test
    fun resizeDragChangesTheHeightAndResetRestoresIt() {
        val k = Kit()
        val h0 = k.kv.measuredHeight
        k.tool("Resize")
        k.layout()
        val o = Kit.find<ResizeOverlay>(k.root)!!
        assertEquals(View.VISIBLE, o.visibility)
        // Going from y 5 to y -60 drags the top edge 65 px upward, which must raise heightPercent
        // above 100.
        drag(o, o.width / 2f, 5f, o.width / 2f, -60f)
        k.layout()
        assertTrue(prefs.heightPercent > 100)
        assertTrue(k.kv.measuredHeight > h0)
        // Reset must give back both 100 percent and the first measured height.
        Kit.all(o, TextView::class.java).first { it.text == "Reset" }.performClick()
        k.layout()
        assertEquals(100, prefs.heightPercent)
        assertEquals(h0, k.kv.measuredHeight)
        drag(o, 5f, o.height / 2f, 105f, o.height / 2f)          // left edge in: space kept on the left
        k.layout()
        // The left of k.kv plus the left of the box two levels up gives its offset, which must be
        // positive after pulling the left edge 100 px inward.
        assertTrue(prefs.dockLeft > 0 && k.kv.left + (k.kv.parent.parent as View).left > 0)
        Kit.all(o, TextView::class.java).first { it.text == "Done" }.performClick()
        assertEquals(View.GONE, o.visibility)
    }

    @Test
    fun oneHandedLeftNarrowsTheKeysToTheLeft() {
        val k = Kit()
        // One tap sets mode 1 with the keys at left 0 and under 90% of the root width; a second
        // tap sets 0 and full width.
        k.tool("One-handed left")
        k.layout()
        assertEquals(1, prefs.oneHanded)
        assertEquals(0, k.kv.left)
        assertTrue(k.kv.width < k.root.width * 0.9)
        k.tool("One-handed left")
        k.layout()
        assertEquals(0, prefs.oneHanded)
        assertEquals(k.root.width, k.kv.width)
    }

    @Test
    fun floatingKeyboardIsDraggedAndStaysThereAfterARestart() {
        val k = Kit()
        k.tool("Floating keyboard")
        k.layout()
        val box = k.kv.parent.parent as View
        val handle = (box as android.view.ViewGroup).getChildAt(0)
        assertEquals(View.VISIBLE, handle.visibility)
        assertTrue(box.width < k.root.width)
        val top0 = box.top
        // The drag moves 30 left and 50 up, so the top must drop by exactly 50 and floatY must
        // hold that top.
        drag(handle, 50f, 5f, 20f, -45f)
        k.layout()
        assertEquals(top0 - 50, box.top)
        assertEquals(box.top, prefs.floatY)
        val again = Kit()
        // A fresh Kit must restore both left and top from Prefs.
        val box2 = again.kv.parent.parent as View
        assertEquals(box.left, box2.left)
        assertEquals(box.top, box2.top)
    }
}
