package com.valrazo.keyboard.ui

import android.view.View

/** Brightness slider: updates the value (0–100 → 0–1) and refreshes the preview. */
internal class PickValue(private val hsv: FloatArray, private val preview: View) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // For example, progress 40 gives 0.4. Only this index of the shared hsv array changes.
        hsv[2] = it / 100f
        refreshPickColor(preview, hsv)
    }
}
