/*
 * Launches the system speech recognizer with the free-form language model and shows no UI of its
 * own. The first non-blank result goes to the running KeyboardService through commitVoice. If no
 * recognizer can be started, a toast is shown and the activity closes.
 */
package com.valrazo.keyboard.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.widget.Toast
import com.valrazo.keyboard.ime.KeyboardService

class VoiceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // The catch covers a device with no activity that handles the recognize intent.
        try { @Suppress("DEPRECATION") startActivityForResult(i, 1) }
        catch (e: Exception) { Toast.makeText(this, "Voice typing is not available on this device", Toast.LENGTH_LONG).show(); finish() }
    }
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or empty result commits nothing, and text is dropped when no service
        // instance exists.
        if (resultCode == RESULT_OK)
            data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { KeyboardService.instance?.commitVoice(it) }
        // Finishes on every result so no blank activity stays on screen.
        finish()
    }
}
