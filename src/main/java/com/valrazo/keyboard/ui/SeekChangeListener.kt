package com.valrazo.keyboard.ui

import android.widget.SeekBar

/** SeekBar shorthand: react only to user-driven changes. */
class SeekChangeListener(private val onChange: (Int) -> Unit) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
        // setProgress from code passes fromUser = false, so setting initial positions never
        // triggers onChange.
        if (fromUser) onChange(p)
    }

    override fun onStartTrackingTouch(s: SeekBar) {}

    override fun onStopTrackingTouch(s: SeekBar) {}
}
