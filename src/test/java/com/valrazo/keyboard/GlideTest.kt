package com.valrazo.keyboard

import com.valrazo.keyboard.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** K9: a swipe of real touch events over the letter keys types the decoded word. */
@RunWith(RobolectricTestRunner::class)
class GlideTest {
    @Before
    fun plain() { Prefs(RuntimeEnvironment.getApplication()).autoCapitalize = false }

    private fun glide(k: Kit, word: String) = k.swipe(*word.map { k.center(it.toString()) }.toTypedArray())

    @Test
    fun swipeTypesHello() {
        val k = Kit()
        glide(k, "hello")
        assertEquals("hello", k.text)
        glide(k, "world")
        assertEquals("hello world", k.text)
    }

    @Test
    fun noGlideWhenTurnedOff() {
        Prefs(RuntimeEnvironment.getApplication()).glide = false
        val k = Kit()
        glide(k, "hello")
        assertEquals("h", k.text)     // a plain press on the first key, released elsewhere
    }
}
