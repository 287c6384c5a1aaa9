/*
 * Runs one speech-recognition session at a time and reports it through callbacks. start checks
 * that recognition is available and that audio permission is granted, then creates a recognizer
 * that asks for one free-form result with partial results. The listener sends status text through
 * onState, live text through onPartial (an empty string clears it) and the final text through
 * onFinal. Results, errors, cancel and a failed start all end in finish, which destroys the
 * recognizer and reports that listening has stopped.
 */
package com.valrazo.keyboard.ime

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale

/**
 * Voice typing built on [android.speech.SpeechRecognizer].
 */
class VoiceInput(
    private val ctx: Context,
    private val onState: (listening: Boolean, live: String?) -> Unit,
    private val onPartial: (String) -> Unit,
    private val onFinal: (String) -> Unit,
    private val needPermission: () -> Unit,
    private val fallback: () -> Unit,
) {
    /**
     * Set once results arrive, so that a timeout or no-match error coming after them shows no
     * message.
     */
    private var gotResult = false
    var listening = false
        private set
    private var rec: SpeechRecognizer? = null

    /**
     * While a session is listening this only asks it to stop. The session ends when the recognizer
     * sends results or an error.
     */
    fun toggle() = if (listening) stop() else start()

    fun start() {
        if (listening) return
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) { fallback(); return }
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) { needPermission(); return }

        try {
            val r = SpeechRecognizer.createSpeechRecognizer(ctx)
            rec = r
            gotResult = false
            r.setRecognitionListener(
                object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) { onState(true, "Listening…") }
                    override fun onBeginningOfSpeech() { }
                    override fun onRmsChanged(rmsdB: Float) { }
                    override fun onBufferReceived(buffer: ByteArray?) { }
                    // Speech has ended but the result is still pending, so the state stays
                    // listening and the status text is cleared.
                    override fun onEndOfSpeech() { onState(true, "") }
                    override fun onPartialResults(partialResults: Bundle?) {
                        val t = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                        // Blank partial results are skipped so the live text is not wiped in the
                        // middle of speech.
                        if (!t.isNullOrBlank()) { onState(true, t); onPartial(t) }
                    }
                    override fun onResults(results: Bundle?) {
                        gotResult = true
                        val t = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                        // finish runs first, so onFinal sees the session already stopped. An empty
                        // result clears the live text instead.
                        finish()
                        if (!t.isNullOrBlank()) onFinal(t) else onPartial("")
                    }
                    override fun onError(error: Int) {
                        // Read before finish.
                        val had = gotResult
                        finish()
                        when (error) {
                            // No message for this error. finish has already reported that
                            // listening stopped, and the live text is left as it was.
                            SpeechRecognizer.ERROR_CLIENT -> { /* ignored */ }
                            SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                            SpeechRecognizer.ERROR_NO_MATCH -> {
                                onPartial("")
                                if (!had) onState(false, "Didn't catch that")
                            }
                            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> needPermission()
                            else -> { onPartial(""); onState(false, "Voice typing unavailable") }
                        }
                    }
                    override fun onEvent(eventType: Int, params: Bundle?) { }
                }
            )
            val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra("calling_package", ctx.packageName)
            }
            // Set before startListening, so a toggle before the first callback calls stop instead
            // of starting again.
            listening = true
            onState(true, "Listening…")
            r.startListening(i)
        } catch (_: Throwable) {
            finish(); fallback()
        }
    }

    /**
     * Does not change listening. The session ends in onResults or onError.
     */
    fun stop() { try { rec?.stopListening() } catch (_: Throwable) { } }

    fun cancel() {
        // Returns early when no session is running, so the live text is not cleared.
        if (!listening && rec == null) return
        try { rec?.cancel() } catch (_: Throwable) { }
        finish()
        // A cancelled recognizer delivers no result, so the live text is cleared here.
        onPartial("")
    }

    private fun finish() {
        listening = false
        try { rec?.destroy() } catch (_: Throwable) { }
        rec = null
        onState(false, null)
    }
}
