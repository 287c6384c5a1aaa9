package com.valrazo.keyboard.ui

import android.view.View

/** Hue slider: updates the hue and refreshes the preview. */
internal class PickHue(private val hsv: FloatArray, private val preview: View) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // Progress is used as degrees directly, so the full hue range needs a slider max of 360.
        hsv[0] = it.toFloat()
        refreshPickColor(preview, hsv)
    }
}
