/*
 * Runs the translate panel against a separate server process, launched for each test from
 * stubs/TranslateServer.java on a free port. start waits for the server's first output line before
 * pointing Prefs at it. stop destroys the process and waits for it to exit. Text typed while the
 * panel is open goes to the panel, and await polls the bar until the expected text shows.
 */
package com.valrazo.keyboard

import android.widget.TextView
import com.valrazo.keyboard.data.Prefs
import com.valrazo.keyboard.ui.Icon
import com.valrazo.keyboard.ui.IconButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket

/** K13: the translate panel against the stand-in server from stubs/, started on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class TranslateTest {
    private var server: Process? = null
    private var port = 0

    @Before
    fun start() {
        // Binding port 0 lets the OS pick a free port, which is released for the server to take.
        port = ServerSocket(0).use { it.localPort }
        // Uses the running JVM's own java launcher, which can run a single source file directly.
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "stubs/TranslateServer.java", port.toString()).redirectErrorStream(true).start()
        // The server prints only after it has started, so reading this line means it is listening.
        server!!.inputStream.bufferedReader().readLine()           // "Translation stand-in on …": listening
        // Auto-capitalise is off so the typed text is sent exactly as given.
        Prefs(RuntimeEnvironment.getApplication()).apply { translateUrl = "http://127.0.0.1:$port"; autoCapitalize = false }
    }

    @After
    fun stop() { server?.destroy(); server?.waitFor() }

    /** Waits (bounded) until the bar shows [s]. */
    private fun await(k: Kit, s: String): Boolean {
        // Up to 100 rounds, each calling Kit.idle(100) and sleeping 30 ms, so a reply from another
        // thread can reach the bar; then false.
        repeat(100) {
            Kit.idle(100)
            if (Kit.all(k.bar, TextView::class.java).any { it.text == s }) return true
            Thread.sleep(30)
        }
        return false
    }

    private fun insert(k: Kit) = Kit.all(k.bar, TextView::class.java).first { it.text == "Insert" }.performClick()

    @Test
    fun typedEnglishIsTranslatedAndInserted() {
        val k = Kit()
        k.tool("Translate")
        k.type("good morning")
        // Typed text goes to the panel, so the field stays empty until Insert.
        assertEquals("", k.text)
        // The server maps good morning word by word to buenos días.
        assertTrue(await(k, "buenos días"))
        insert(k)
        assertEquals("buenos días", k.text)
        // Clicking the Spanish chip must change the result to the French bon matin.
        Kit.all(k.bar, TextView::class.java).first { it.text == "Spanish" }.performClick()
        assertTrue(await(k, "bon matin"))
    }

    @Test
    fun aFailedServerShowsAStatusAndInsertsNothing() {
        // The server is stopped before the Kit exists, so the request fails and Insert must add
        // nothing.
        stop()
        val k = Kit()
        k.tool("Translate")
        k.type("hello")
        assertTrue(await(k, "Translation failed"))
        insert(k)
        assertEquals("", k.text)
    }
}
