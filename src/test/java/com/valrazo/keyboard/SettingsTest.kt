/*
 * Drives MainActivity, built and set up as the launcher opens it, and checks that each settings
 * control writes through to Prefs. The helpers find views by their visible text. label takes the
 * first TextView whose text matches exactly. section assumes a section's body is the child right
 * after its title and expands it if hidden. prefs is a getter, so every assertion builds a new
 * Prefs and reads whatever the screen has written by then.
 */
package com.valrazo.keyboard

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.valrazo.keyboard.data.Prefs
import com.valrazo.keyboard.engine.SuggestionEngine
import com.valrazo.keyboard.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** S1–S7: the settings screen as the launcher opens it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs(app)
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun views(a: MainActivity) = Kit.all(a.window.decorView, View::class.java)
    /**
     * first throws when no TextView carries exactly s, so a renamed label fails here rather than
     * at an assertion.
     */
    private fun label(a: MainActivity, s: String) = views(a).filterIsInstance<TextView>().first { it.text.toString() == s }

    private fun section(a: MainActivity, title: String): ViewGroup {
        val head = label(a, title)
        // Layout rule the tests depend on: the body must be the next child after the title in the
        // same parent, or the cast fails or picks the wrong view.
        val body = (head.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(head) + 1) } as ViewGroup
        // Clicking only when hidden keeps a section that is already open from being closed again.
        if (body.visibility != View.VISIBLE) head.performClick()
        return body
    }

    @Test
    fun everySectionOpensAndTheLauncherStartsIt() {
        // The package's launch intent must resolve to MainActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertEquals(MainActivity::class.java.name, launch?.component?.className)
        val a = open()
        for (t in listOf("Turn on", "Theme", "Typing", "Feedback", "Keys", "Press animation", "Glide typing", "Background", "Translate", "App look"))
            // The title is the assertion message, so a failure names the section that stayed
            // collapsed.
            assertEquals(t, View.VISIBLE, section(a, t).visibility)
        label(a, "Enable in system settings").performClick()
        // The button must start the system input method settings screen.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun aToggleAndASliderChangeTheirPrefs() {
        val a = open()
        val body = section(a, "Typing")
        // The switch starts off, so one click must turn numberRow on.
        Kit.all(body, Switch::class.java).first { it.text == "Number row" }.performClick()
        assertTrue(prefs.numberRow)
        // The caption carries the current value, so it must read 100 before any change.
        val title = label(a, "Keyboard height %: 100")
        val bar = (title.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(title) + 1) } as SeekBar
        // The listener is called directly with fromUser true, as a drag would; progress 130 must
        // be stored as 130.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 130, true)
        assertEquals(130, prefs.heightPercent)
    }

    @Test
    fun applyingAPackSetsItsValues() {
        val a = open()
        section(a, "Theme")
        label(a, "Sakura").performClick()
        assertEquals("light", prefs.theme)
        // The literal is a Long in Kotlin, so toInt gives the signed Int that Prefs holds.
        assertEquals(0xFFE91E63.toInt(), prefs.customAccent)
        assertEquals(85, prefs.keyRoundness)
        assertEquals(7, prefs.fontStyle)
    }

    @Test
    fun aPickedColourIsSavedAndShown() {
        val a = open()
        section(a, "Theme")
        val accentRow = label(a, "Accent (theme)")
        // The chips sit in the first child of the view that follows the row's label.
        val chips = ((accentRow.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(accentRow) + 1) } as ViewGroup).getChildAt(0) as ViewGroup
        Kit.all(chips, TextView::class.java).first { it.text == "Pick…" }.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val bars = Kit.all(dialog.window!!.decorView, SeekBar::class.java)
        // zip pairs the bars in layout order with 120, 100 and 50, read below as hue 120, full
        // saturation and half value.
        for ((bar, v) in bars.zip(listOf(120, 100, 50))) shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, v, true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Kit.idle runs before the reads, so work posted by the OK click is not missed.
        Kit.idle()
        // HSV (120, 1, 0.5) is an opaque green at half brightness.
        val picked = Color.HSVToColor(floatArrayOf(120f, 1f, 0.5f))
        assertEquals(picked, prefs.customAccent)
        val row = label(a, "Accent")
        // label matches exactly, so Accent differs from Accent (theme); the first swatch of its
        // row must show the picked colour.
        val shown = (((row.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(row) + 1) } as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)
        // defaultColor is the colour the swatch's GradientDrawable shows in its normal state.
        assertEquals(picked, (shown.background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun clearLearnedWordsEmptiesWhatWasLearned() {
        // The word is learned twice and saved through one engine; a fresh engine must then know
        // it, so it was stored and not only held in memory.
        SuggestionEngine(app).apply { learn(null, "zorblax"); learn(null, "zorblax"); save() }
        assertTrue(SuggestionEngine(app).isKnown("zorblax"))
        val a = open()
        section(a, "Typing")
        label(a, "Clear learned words").performClick()
        // A new engine again, so the word must be gone from storage, not just from the screen's
        // own instance.
        assertFalse(SuggestionEngine(app).isKnown("zorblax"))
    }

    @Test
    fun backgroundImageIsPickedKeptAndRemoved() {
        val a = open()
        section(a, "Background")
        label(a, "Pick image").performClick()
        // The button must ask with GET_CONTENT; the captured request lets its result be delivered
        // back.
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        // A three byte file serves as the chosen image; only its length is checked.
        val src = java.io.File(app.cacheDir, "pic.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(a).receiveResult(asked.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(src)))
        assertTrue(prefs.bgImage)
        // Length 3 shows the bytes were copied into the keyboard's background file.
        assertEquals(3L, com.valrazo.keyboard.ime.KeyboardService.backgroundFile(app).length())
        label(a, "Remove image").performClick()
        assertFalse(prefs.bgImage)
    }

    @Test
    fun translateAddressAndAppLookAreSaved() {
        val a = open()
        val body = section(a, "Translate")
        // single fails unless the Translate section holds exactly one EditText.
        Kit.all(body, android.widget.EditText::class.java).single().setText("http://127.0.0.1:8089")
        label(a, "Save address").performClick()
        assertEquals("http://127.0.0.1:8089", prefs.translateUrl)
        section(a, "App look")
        label(a, "Dark").performClick()
        // Dark stores 1 and the swatch described as Accent 3 stores 2, so descriptions count from
        // one and prefs from zero.
        assertEquals(1, prefs.appTheme)
        views(a).first { it.contentDescription == "Accent 3" }.performClick()
        assertEquals(2, prefs.appAccent)
    }
}
