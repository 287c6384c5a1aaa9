package com.valrazo.keyboard.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.valrazo.keyboard.ime.KeyboardService

/**
 * Throwaway Activity whose only job is to obtain RECORD_AUDIO for voice input.
 * Once granted, voice input is started in the running keyboard.
 */
class MicPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If permission is already granted, the activity closes without starting voice input.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            finish()
            return
        }
        // The result handler does not check this request code.
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 7)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, such as a cancelled request, counts as denied.
        val ok = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        finish()
        if (ok) {
            // Start voice input in the keyboard shortly after this Activity closes.
            Handler(Looper.getMainLooper()).postDelayed({
                // If no keyboard instance exists when the delay ends, voice input is not started.
                KeyboardService.instance?.startVoice()
            }, 500L)
        } else {
            Toast.makeText(this, "Allow the microphone to use voice typing", Toast.LENGTH_LONG).show()
        }
    }
}
