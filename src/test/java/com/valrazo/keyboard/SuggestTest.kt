/*
 * Exercises suggestions, next-word predictions, auto-correct and learning through a Kit and its
 * bar. slots reads every TextView in the bar as text, and slot picks one of them to click. The
 * tests that switch a feature off change Prefs before building the Kit. Learned words are checked
 * with a fresh SuggestionEngine, which shows whether they were saved.
 */
package com.valrazo.keyboard

import android.widget.TextView
import com.valrazo.keyboard.data.Prefs
import com.valrazo.keyboard.engine.SuggestionEngine
import com.valrazo.keyboard.ime.KeyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** K8: suggestions, predictions, auto-correct and learning through the service and its bar. */
@RunWith(RobolectricTestRunner::class)
class SuggestTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun slots(k: Kit) = Kit.all(k.bar, TextView::class.java).map { it.text.toString() }

    private fun slot(k: Kit, word: String) = Kit.all(k.bar, TextView::class.java).first { it.text.toString() == word }

    @Test
    fun completionReplacesTheWordBeingTyped() {
        val k = Kit()
        k.type("hel")
        // The slot list is the message, so a missing completion shows what was offered instead.
        assertTrue(slots(k).toString(), "hello" in slots(k))
        slot(k, "hello").performClick()
        // The completion replaces the partial hel and a space follows it.
        assertEquals("hello ", k.text)
    }

    @Test
    fun predictsTheNextWordAfterASpace() {
        val k = Kit()
        k.type("good ")
        assertTrue(slots(k).toString(), "morning" in slots(k))
    }

    @Test
    fun autoCorrectsOnSpaceAndDeleteUndoesIt() {
        val k = Kit()
        k.type("teh ")
        assertEquals("the ", k.text)
        k.tap(KeyType.DELETE)
        // Delete right after a correction restores teh and also takes back the space.
        assertEquals("teh", k.text)
        k.type(" teh ")                                 // rejected: no longer corrected
        assertEquals("teh teh ", k.text)
        val k2 = Kit()
        k2.type("goign dont worry drive to the beach ")   // real words stay, however rare
        // goign and dont are fixed, while every real word in the sentence is kept.
        assertEquals("going don't worry drive to the beach ", k2.text)
    }

    @Test
    fun expandsContractionsButNotRealWords() {
        val k = Kit()
        k.type("dont well ")
        assertEquals("don't well ", k.text)
    }

    @Test
    fun noCorrectionWithAutoCorrectOff() {
        // This is set before Kit() so the service starts with it.
        Prefs(app).autoCorrect = false
        val k = Kit()
        k.type("teh ")
        assertEquals("teh ", k.text)
    }

    @Test
    fun learnedWordsSurviveARestartExceptInIncognito() {
        val k = Kit()
        k.type("zorblax zorblax ")
        k.service.onFinishInput()
        // After onFinishInput a fresh engine must know the word, so it has been saved by then.
        assertTrue(SuggestionEngine(app).isKnown("zorblax"))
        Prefs(app).incognito = true
        k.type("quuxly quuxly ")
        k.service.onFinishInput()
        // With incognito on, the same double typing must leave nothing stored.
        assertFalse(SuggestionEngine(app).isKnown("quuxly"))
    }

    @Test
    fun suggestionsOffLeaveTheBarEmpty() {
        Prefs(app).suggestions = false
        val k = Kit()
        k.type("hel")
        assertFalse("hello" in slots(k))
    }
}
