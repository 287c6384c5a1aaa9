package com.valrazo.keyboard.ui

/** Saves the app accent and recreates the activity so it takes effect. */
internal class AccentSetter(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(v: Int) {
        // Written before recreate() so the new instance reads the updated accent.
        activity.prefs.appAccent = v
        activity.recreate()
    }
}
