package com.valrazo.keyboard.ui

import android.widget.LinearLayout

/** Saves the picked colour and redraws the colour chips. */
internal class ColorChipSetter(private val save: (Int) -> Unit, private val activity: MainActivity, private val holder: LinearLayout, private val load: () -> Int) : (Int) -> Unit {
    override fun invoke(c: Int) {
        save(c)
        // Saving comes first so the redraw, which reads through load, shows the new pick.
        activity.colorChips(holder, load, save)
    }
}
