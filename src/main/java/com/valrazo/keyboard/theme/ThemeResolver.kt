package com.valrazo.keyboard.theme

import android.graphics.Color
import com.valrazo.keyboard.data.Prefs

/**
 * Combines a base [KeyboardTheme] (Dark/Light/Ocean …) with any custom-colour
 * overrides in [Prefs].
 */
object ThemeResolver {

    fun current(p: Prefs): KeyboardTheme {
        var t = KeyboardTheme.byId(p.theme)
        // Zero means "no override", so fully transparent black cannot be chosen as a custom
        // colour.
        if (p.customBg != 0) t = t.copy(bgTop = p.customBg, bgBottom = p.customBg)
        if (p.customKey != 0) t = t.copy(key = p.customKey, keyPressed = shift(p.customKey), popupBg = shift(p.customKey))
        if (p.customFunc != 0) t = t.copy(func = p.customFunc)
        // 170 of 255 alpha gives hints about two-thirds opacity.
        if (p.customText != 0) t = t.copy(text = p.customText, hint = withAlpha(p.customText, 170), popupText = p.customText)
        if (p.customAccent != 0) t = t.copy(accent = p.customAccent, accentText = contrast(p.customAccent))
        // key transparency: scale every key fill's alpha (0 = invisible keys)
        val a = p.keyAlpha
        // This runs after the overrides, so custom key colours fade too. Example: alpha 255 at 40%
        // becomes 102.
        if (a < 100) {
            t = t.copy(
                key = scaleAlpha(t.key, a),
                keyPressed = scaleAlpha(t.keyPressed, a),
                func = scaleAlpha(t.func, a),
            )
        }
        return t
    }

    // ── color helpers ──
    private fun luminance(c: Int): Float =
        (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) / 255f

    private fun contrast(c: Int) = if (luminance(c) > 0.6f) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()

    /** Lighten a colour that is dark, darken one that is light. */
    private fun shift(c: Int): Int {
        // Example: 0xFF202020 (luminance 0.125) moves 22% toward white, giving 32 + 223 * 0.22 =
        // 81 per channel. The result is always opaque.
        val target = if (luminance(c) > 0.5f) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        val f = 0.22f
        return Color.argb(255,
            shiftCh(f, Color.red(c), Color.red(target)),
            shiftCh(f, Color.green(c), Color.green(target)),
            shiftCh(f, Color.blue(c), Color.blue(target)))
    }

    private fun shiftCh(f: Float, a: Int, b: Int) = (a + (b - a) * f).toInt()

    private fun withAlpha(c: Int, a: Int) = (c and 0x00FFFFFF) or (a shl 24)

    /** Scale a colour's alpha by [percent] (0..100), keeping RGB. */
    private fun scaleAlpha(c: Int, percent: Int): Int {
        // ushr keeps alpha unsigned, and a negative percent ends at 0.
        val a = ((c ushr 24) * percent / 100).coerceIn(0, 255)
        return withAlpha(c, a)
    }
}
