/*
 * Types through the keyboard service via Kit, with auto-correct and suggestions switched off
 * before each test, so the field receives exactly the keys tapped. The tests cover shift and caps
 * lock, sentence capitals, symbol pages, layouts chosen by field type, delete and its repeat, the
 * enter action, moving the cursor by swiping space, and long-press alternates. Each case builds
 * its Kit from the input type, the IME action or a field setup block that the behaviour depends
 * on.
 */
package com.valrazo.keyboard

import android.text.InputType
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import com.valrazo.keyboard.data.Prefs
import com.valrazo.keyboard.ime.KeyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** K1–K7: typing through the real service and its KeyboardView. */
@RunWith(RobolectricTestRunner::class)
class TypingTest {
    @Before
    fun quiet() {
        // Without this, correction or completion could change the typed text and break the exact
        // comparisons.
        Prefs(RuntimeEnvironment.getApplication()).apply { autoCorrect = false; suggestions = false }
    }

    @Test
    fun lettersShiftAndCapsLock() {
        val k = Kit()
        k.type("hi")
        // One shift tap capitalises only the next letter: yo becomes Yo.
        k.tap(KeyType.SHIFT); k.type("yo")
        assertEquals("hiYo", k.text)
        k.tap(KeyType.SHIFT); k.tap(KeyType.SHIFT)     // double tap: caps lock
        k.type("ok")
        assertEquals("hiYoOK", k.text)
    }

    @Test
    fun autoCapitalisesSentenceStarts() {
        val k = Kit(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        k.type("hi"); k.tap("."); k.type(" so")
        assertEquals("Hi. So", k.text)
    }

    @Test
    fun symbolPagesAndBack() {
        val k = Kit()
        k.tap(KeyType.SYMBOLS); k.tap("@")
        k.tap(KeyType.SYM_PAGE); k.tap("π")
        k.tap(KeyType.SYM_PAGE); k.tap("©")
        k.tap(KeyType.SYM_PAGE); k.tap("#")            // back to the first page
        k.tap(KeyType.ABC); k.tap("a")
        assertEquals("@π©#a", k.text)
    }

    @Test
    fun numberFieldsGetTheNumberPad() {
        val k = Kit(InputType.TYPE_CLASS_PHONE)
        // The phone pad has four rows, and + is typed from it directly.
        assertEquals(4, k.rows().size)
        k.type("12"); k.tap("+")
        assertEquals("12+", k.text)
    }

    @Test
    fun smartKeyFitsTheField() {
        // rows()[3][1] is the second key of the fourth row: @ for email fields, / for URI fields.
        assertEquals("@", Kit(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).rows()[3][1].label)
        assertEquals("/", Kit(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI).rows()[3][1].label)
    }

    @Test
    fun deleteRemovesACharacterTheSelectionOrAWholeEmoji() {
        val k = Kit()
        k.type("abc"); k.tap(KeyType.DELETE)
        assertEquals("ab", k.text)
        // The emoji is two UTF-16 chars, yet one delete must remove both.
        k.edit.append("😀"); k.tap(KeyType.DELETE)
        assertEquals("ab", k.text)
        // With ab selected, a single delete removes the whole selection.
        k.edit.setSelection(0, 2); k.tap(KeyType.DELETE)
        assertEquals("", k.text)
    }

    @Test
    fun deleteRepeatsWhileHeld() {
        val k = Kit()
        k.type("abcdefgh")
        // Holding 600 ms must remove at least four of the eight letters, so the repeat fires
        // several times.
        k.tap(k.center(KeyType.DELETE), holdMs = 600)
        assertTrue(k.text.length <= 4)
        // A second finger switches the layout while delete is held: the repeat stops with it.
        k.type("abcd")
        val d = k.center(KeyType.DELETE); val s = k.center(KeyType.SYMBOLS)
        // Two-pointer event: pointer 0 at the delete key's centre, pointer 1 at the symbols key's
        // centre.
        fun ev(action: Int) = MotionEvent.obtain(0, 0, action, 2,
            Array(2) { MotionEvent.PointerProperties().apply { id = it } },
            Array(2) { i -> MotionEvent.PointerCoords().apply { x = (if (i == 0) d else s)[0]; y = (if (i == 0) d else s)[1] } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        val before = k.text.length
        k.kv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, d[0], d[1], 0))
        // Index 1 is packed into the action bits, so the event reports the second finger.
        k.kv.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)))
        k.kv.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)))
        Kit.idle(1000)
        // A second later only the first delete may have happened, so the repeat stopped with the
        // layout change.
        assertEquals(before - 1, k.text.length)
    }

    @Test
    fun enterPerformsTheEditorActionElseANewLine() {
        var action = -1
        val k = Kit(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH) {
            it.setOnEditorActionListener { _, a, _ -> action = a; true }
        }
        k.tap(KeyType.ENTER)
        // With IME_ACTION_SEARCH the listener must get the action and no newline is typed.
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
        val multi = Kit(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        multi.type("a"); multi.tap(KeyType.ENTER)
        assertEquals("a\n", multi.text)
    }

    @Test
    fun spaceSwipeMovesTheCursor() {
        val k = Kit()
        k.type("hello")
        val s = k.center(KeyType.SPACE)
        // A 200 px leftward swipe on space moves the cursor back into 0..3 of hello, away from 5.
        k.swipe(s, floatArrayOf(s[0] - 200, s[1]))
        assertTrue(k.edit.selectionStart in 0..3)
        k.type("x")
        // x must land inside the text, not at its end.
        assertTrue(k.text.contains("x") && !k.text.endsWith("x"))
    }

    @Test
    fun longPressTypesAnAlternate() {
        val k = Kit()
        val e = k.center("e")
        val t = android.os.SystemClock.uptimeMillis()
        k.kv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, e[0], e[1], 0))
        Kit.idle(400)
        k.kv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, e[0], e[1], 0))
        // Holding e for 400 ms and releasing must type one alternate, never e itself.
        assertTrue(k.text, k.text.length == 1 && k.text != "e" && "3èéêëēę".contains(k.text))
    }
}
