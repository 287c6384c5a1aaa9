/*
 * Covers voice typing by four routes: the mic button with permission granted, the permission
 * request through MicPermissionActivity, VoiceActivity's result, and the fallback when no
 * recognition service exists. Before each test a resolve entry for RecognitionService is
 * registered so that a recogniser can be found; the last test removes it. Recogniser callbacks are
 * fired through ShadowSpeechRecognizer, and the bar's TextViews show what the keyboard displays.
 */
package com.valrazo.keyboard

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.TextView
import com.valrazo.keyboard.ui.Icon
import com.valrazo.keyboard.ui.IconButton
import com.valrazo.keyboard.ui.MicPermissionActivity
import com.valrazo.keyboard.ui.VoiceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** K12: voice typing through VoiceInput, MicPermissionActivity and VoiceActivity. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun recogniser() {
        // Only the package and class names are set on the entry that service lookups find.
        val ri = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech.host"; name = "Recogniser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), ri)
    }

    private fun mic(k: Kit) = Kit.all(k.bar, IconButton::class.java).first { it.icon == Icon.MIC }.performClick()

    /**
     * Wraps one string as the list a recogniser reports under RESULTS_RECOGNITION.
     */
    private fun results(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }

    private fun barSays(k: Kit, s: String) = Kit.all(k.bar, TextView::class.java).any { it.text == s }

    @Test
    fun micListensShowsPartialsAndTypesTheResult() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val k = Kit()
        k.edit.setText("note: ")
        // The cursor is placed after "note: " so dictated text goes there.
        k.edit.setSelection(6)
        mic(k)
        assertTrue(barSays(k, "Listening…"))
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        rec.triggerOnPartialResults(results("buy"))
        assertTrue(barSays(k, "buy"))
        // A partial result shows in the bar and is already in the field.
        assertEquals("note: buy", k.text)
        rec.triggerOnResults(results("buy milk"))
        // The final result replaces the partial one: note: buy milk, not note: buybuy milk.
        assertEquals("note: buy milk", k.text)
    }

    @Test
    fun withoutPermissionAsksThenStartsOnGrant() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val k = Kit()
        mic(k)
        val asked = shadowOf(app).nextStartedActivity
        // Without permission, the mic must start MicPermissionActivity instead of listening.
        assertEquals(MicPermissionActivity::class.java.name, asked.component?.className)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = Robolectric.buildActivity(MicPermissionActivity::class.java).get()
        // The grant is passed straight to the activity, which must then start listening in the
        // keyboard already open.
        a.onRequestPermissionsResult(7, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        Kit.idle(600)
        assertTrue(barSays(k, "Listening…"))
    }

    @Test
    fun voiceActivityResultIsTyped() {
        val k = Kit()
        val c = Robolectric.buildActivity(VoiceActivity::class.java).setup()
        val asked = shadowOf(c.get()).nextStartedActivityForResult
        // RESULT_OK with EXTRA_RESULTS must type hello there into the field of the Kit created
        // earlier.
        shadowOf(c.get()).receiveResult(asked.intent, android.app.Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("hello there")))
        assertEquals("hello there", k.text)
    }

    @Test
    fun noRecogniserFallsBackToTheSystemScreen() {
        // With the entry removed no recogniser is found, so the mic must open VoiceActivity.
        shadowOf(app.packageManager).removeResolveInfosForIntent(Intent(RecognitionService.SERVICE_INTERFACE), "speech.host")
        val k = Kit()
        mic(k)
        assertEquals(VoiceActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
