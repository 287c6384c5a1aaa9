package com.valrazo.keyboard.ui

/** Saves the value and re-renders the custom section. */
internal class CustomRowSetter(private val save: (Int) -> Unit, private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // Saves before re-rendering so the custom section shows the new value.
        save(it)
        activity.renderCustom()
    }
}
