/*
 * Maps a stored font index to the Android Typeface for key labels; positions in the name list must
 * stay in step with the branches of the selector.
 */
package com.valrazo.keyboard.theme

import android.graphics.Typeface

/** Key-label font choices, selected by index into [NAMES]. */
object KeyFonts {
    val NAMES = listOf("Default", "Medium", "Light", "Condensed", "Serif", "Monospace", "Cursive", "Casual", "Bold", "Italic")

    /**
     * Indices outside 1..9 fall back to the default typeface, so 0, negatives or out-of-range
     * stored values like 10 all give Typeface.DEFAULT.
     */
    fun typeface(index: Int): Typeface = when (index) {
        1 -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
        2 -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        3 -> Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        4 -> Typeface.SERIF
        5 -> Typeface.MONOSPACE
        6 -> Typeface.create("cursive", Typeface.NORMAL)
        7 -> Typeface.create("casual", Typeface.NORMAL)
        8 -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        9 -> Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
        else -> Typeface.DEFAULT
    }
}
