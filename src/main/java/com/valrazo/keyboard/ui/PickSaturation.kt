package com.valrazo.keyboard.ui

import android.view.View

/** Saturation slider: updates the saturation (0–100 → 0–1) and refreshes the preview. */
internal class PickSaturation(private val hsv: FloatArray, private val preview: View) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // For example, progress 75 gives 0.75. Only this index of the shared hsv array changes.
        hsv[1] = it / 100f
        refreshPickColor(preview, hsv)
    }
}
