package com.valrazo.keyboard.data

import android.content.Context

/**
 * Each property maps to one fixed key in this private preferences file, so renaming a key string
 * loses the saved value. Every setter applies its own edit: reads see the new value at once while
 * the disk write happens asynchronously, and changing several settings makes several separate
 * commits. Range-limited setters clamp on write only; getters return whatever is stored.
 */
class Prefs(context: Context) {
    private val sp = context.applicationContext
        .getSharedPreferences("nextkey_prefs", Context.MODE_PRIVATE)

    /** Keyboard theme name (default "dark"). */
    var theme: String
        get() = sp.getString("theme", "dark") ?: "dark"
        set(v) = sp.edit().putString("theme", v).apply()

    /** Key-row height percentage, 60..160 (default 100). */
    var heightPercent: Int
        get() = sp.getInt("height", 100)
        set(v) = sp.edit().putInt("height", v.coerceIn(60, 160)).apply()

    /**
     * Key sound is the only feedback toggle here that defaults to off. Haptic, popup, suggestions,
     * autocorrect and autocap default to on.
     */
    var sound: Boolean
        get() = sp.getBoolean("sound", false)
        set(v) = sp.edit().putBoolean("sound", v).apply()

    var haptic: Boolean
        get() = sp.getBoolean("haptic", true)
        set(v) = sp.edit().putBoolean("haptic", v).apply()

    var popup: Boolean
        get() = sp.getBoolean("popup", true)
        set(v) = sp.edit().putBoolean("popup", v).apply()

    var suggestions: Boolean
        get() = sp.getBoolean("suggestions", true)
        set(v) = sp.edit().putBoolean("suggestions", v).apply()

    var autoCorrect: Boolean
        get() = sp.getBoolean("autocorrect", true)
        set(v) = sp.edit().putBoolean("autocorrect", v).apply()

    var autoCapitalize: Boolean
        get() = sp.getBoolean("autocap", true)
        set(v) = sp.edit().putBoolean("autocap", v).apply()

    /** Always show the dedicated number row above the main rows. */
    var numberRow: Boolean
        get() = sp.getBoolean("numrow", false)
        set(v) = sp.edit().putBoolean("numrow", v).apply()

    /** Incognito mode (default off). */
    var incognito: Boolean
        get() = sp.getBoolean("incognito", false)
        set(v) = sp.edit().putBoolean("incognito", v).apply()

    /** Whether the clipboard strip remembers more than the single latest copy. */
    var clipboardHistory: Boolean
        get() = sp.getBoolean("clip_history", true)
        set(v) = sp.edit().putBoolean("clip_history", v).apply()

    /** One-handed mode (0 = off). */
    var oneHanded: Int
        get() = sp.getInt("onehand", 0)
        set(v) = sp.edit().putInt("onehand", v).apply()

    /** Recently used emoji — drives the "Recent" tab. */
    var recentEmoji: String
        get() = sp.getString("recent_emoji", "") ?: ""
        set(v) = sp.edit().putString("recent_emoji", v).apply()

    /** Floating-ball mode: a small always-on-top keyboard button. */
    var floatingBall: Boolean
        get() = sp.getBoolean("floating_ball", false)
        set(v) = sp.edit().putBoolean("floating_ball", v).apply()

    /** Last dragged position of the floating ball (-1 = unset). */
    var ballX: Int
        get() = sp.getInt("ball_x", -1)
        set(v) = sp.edit().putInt("ball_x", v).apply()
    /**
     * Same -1 = unset rule as ballX. The two coordinates are separate keys and separate writes, so
     * one can be set while the other is still -1.
     */
    var ballY: Int
        get() = sp.getInt("ball_y", -1)
        set(v) = sp.edit().putInt("ball_y", v).apply()

    /** Draggable ("free float") keyboard mode. (Orthogonal to [floatingBall].) */
    var floating: Boolean
        get() = sp.getBoolean("floating_kb", false)
        set(v) = sp.edit().putBoolean("floating_kb", v).apply()

    /** Last drag position of the free-float keyboard (-1 = unset). */
    var floatX: Int
        get() = sp.getInt("float_x", -1)
        set(v) = sp.edit().putInt("float_x", v).apply()
    /**
     * Same -1 = unset rule as floatX, stored under its own key and written separately.
     */
    var floatY: Int
        get() = sp.getInt("float_y", -1)
        set(v) = sp.edit().putInt("float_y", v).apply()

    /** Which press animations are enabled — one bit each. Defaults to bit 2; migrates the
     *  legacy single-choice key once. */
    var animMask: Int
        get() {
            // The migration only computes a value and writes nothing back. The legacy key is read
            // again on every get until the setter first stores "anim_mask".
            if (!sp.contains("anim_mask")) {
                // one-time migration from the old single-enum key
                if (!sp.contains("anim_style")) return 1 shl 2
                val legacy = sp.getInt("anim_style", 2)
                // A legacy value n maps to bit n, so 3 gives 1 shl 3 = 8 and the legacy default 2
                // gives 4. Zero or negative means no animation, so bit 0 never acts as a flag. The
                // setter's 0x1FFFFE mask also clears bit 0, so 7 is stored as 6.
                return if (legacy <= 0) 0 else (1 shl legacy)
            }
            return sp.getInt("anim_mask", 1 shl 2)
        }
        set(v) = sp.edit().putInt("anim_mask", v and 0x1FFFFE).apply() // bits 1..20

    /** Animation strength 10..100 (%). */
    var animIntensity: Int
        get() = sp.getInt("anim_intensity", 70)
        set(v) = sp.edit().putInt("anim_intensity", v.coerceIn(10, 100)).apply()

    /** Animation duration 50..200 (%). */
    var animSpeed: Int
        get() = sp.getInt("anim_speed", 100)
        set(v) = sp.edit().putInt("anim_speed", v.coerceIn(50, 200)).apply()

    /** Press-animation colour preset index (default 0). */
    var animColor: Int
        get() = sp.getInt("anim_color", 0)
        set(v) = sp.edit().putInt("anim_color", v).apply()

    /** User-picked colours used by the "Custom" theme. 0 = unset. */
    var customBg: Int
        get() = sp.getInt("c_bg", 0)
        set(v) = sp.edit().putInt("c_bg", v).apply()
    /**
     * As with customBg, 0 means unset for the key, func, text and accent colours. Because 0 is
     * also fully transparent black, that colour cannot be kept as a real choice.
     */
    var customKey: Int
        get() = sp.getInt("c_key", 0)
        set(v) = sp.edit().putInt("c_key", v).apply()
    var customFunc: Int
        get() = sp.getInt("c_func", 0)
        set(v) = sp.edit().putInt("c_func", v).apply()
    var customText: Int
        get() = sp.getInt("c_text", 0)
        set(v) = sp.edit().putInt("c_text", v).apply()
    var customAccent: Int
        get() = sp.getInt("c_accent", 0)
        set(v) = sp.edit().putInt("c_accent", v).apply()

    /** Key body opacity, 20..100 (percent). */
    var keyAlpha: Int
        get() = sp.getInt("key_alpha", 100)
        set(v) = sp.edit().putInt("key_alpha", v.coerceIn(20, 100)).apply()

    /** Key roundness, -1..100 (-1 = default). */
    var keyRoundness: Int
        get() = sp.getInt("key_round", -1)
        set(v) = sp.edit().putInt("key_round", v.coerceIn(-1, 100)).apply()

    /** Typeface index (0 = default). */
    var fontStyle: Int
        get() = sp.getInt("font_style", 0)
        set(v) = sp.edit().putInt("font_style", v).apply()

    /** Custom keyboard background image. */
    var bgImage: Boolean
        get() = sp.getBoolean("bg_image", false)
        set(v) = sp.edit().putBoolean("bg_image", v).apply()
    /** Dim applied over the background image, 0..80 (percent). */
    var bgDim: Int
        get() = sp.getInt("bg_dim", 35)
        set(v) = sp.edit().putInt("bg_dim", v.coerceIn(0, 80)).apply()

    /** Key-press sound pack index (default 0). */
    var soundType: Int
        get() = sp.getInt("sound_type", 0)
        set(v) = sp.edit().putInt("sound_type", v).apply()
    /** Key-sound loudness 10..100 (percent). */
    var soundVolume: Int
        get() = sp.getInt("sound_volume", 60)
        set(v) = sp.edit().putInt("sound_volume", v.coerceIn(10, 100)).apply()

    /** Render emoji as images instead of font glyphs. */
    var emojiAsImage: Boolean
        get() = sp.getBoolean("emoji_as_image", false)
        set(v) = sp.edit().putBoolean("emoji_as_image", v).apply()

    /** Settings-app theme index. Independent of the keyboard [theme]. */
    var appTheme: Int
        get() = sp.getInt("app_theme", 0)
        set(v) = sp.edit().putInt("app_theme", v).apply()

    /** Settings-app accent colour preset index. */
    var appAccent: Int
        get() = sp.getInt("app_accent", 0)
        set(v) = sp.edit().putInt("app_accent", v).apply()

    /** Floating ball opacity, 20..100 (percent). */
    var ballAlpha: Int
        get() = sp.getInt("ball_alpha", 92)
        set(v) = sp.edit().putInt("ball_alpha", v.coerceIn(20, 100)).apply()

    /** Persisted width of the draggable keyboard, 50..100%. */
    var floatWidth: Int
        get() = sp.getInt("float_width", 86)
        set(v) = sp.edit().putInt("float_width", v.coerceIn(50, 100)).apply()

    /** Dead-space split for the dock — percentage (0-45) left + right. */
    var dockLeft: Int
        get() = sp.getInt("dock_left", 0)
        set(v) = sp.edit().putInt("dock_left", v.coerceIn(0, 45)).apply()
    /**
     * Clamped separately from dockLeft, so both sides together cover at most 90% and leave at
     * least 10% of the width.
     */
    var dockRight: Int
        get() = sp.getInt("dock_right", 0)
        set(v) = sp.edit().putInt("dock_right", v.coerceIn(0, 45)).apply()

    /** Key-cap style, 0..7 (0 = off, fill only). */
    var keyStyle: Int
        get() = sp.getInt("key_style", 0)
        set(v) = sp.edit().putInt("key_style", v.coerceIn(0, 7)).apply()

    /** Animated background effect, 0..8 (0 = off). */
    var bgEffect: Int
        get() = sp.getInt("bg_effect", 0)
        set(v) = sp.edit().putInt("bg_effect", v.coerceIn(0, 8)).apply()
    /** Effect particle density 10..100 (percent). */
    var bgEffectDensity: Int
        get() = sp.getInt("bg_effect_density", 60)
        set(v) = sp.edit().putInt("bg_effect_density", v.coerceIn(10, 100)).apply()
    /** Effect motion speed 50..200 (percent). */
    var bgEffectSpeed: Int
        get() = sp.getInt("bg_effect_speed", 100)
        set(v) = sp.edit().putInt("bg_effect_speed", v.coerceIn(50, 200)).apply()
    /** Effect colour preset index (default 0). */
    var bgEffectColor: Int
        get() = sp.getInt("bg_effect_color", 0)
        set(v) = sp.edit().putInt("bg_effect_color", v).apply()

    /** Glide / swipe typing — on by default. */
    var glide: Boolean
        get() = sp.getBoolean("glide", true)
        set(v) = sp.edit().putBoolean("glide", v).apply()
    /** Whether the gesture draws its trail line. Default on. */
    var glideTrail: Boolean
        get() = sp.getBoolean("glide_trail", true)
        set(v) = sp.edit().putBoolean("glide_trail", v).apply()
    /** Swipe-trail style, 0..6. */
    var glideStyle: Int
        get() = sp.getInt("glide_style", 0)
        set(v) = sp.edit().putInt("glide_style", v.coerceIn(0, 6)).apply()
    /** Trail colour preset index (default 0). */
    var glideColor: Int
        get() = sp.getInt("glide_color", 0)
        set(v) = sp.edit().putInt("glide_color", v).apply()
    /** Trail width, 2..16. */
    var glideWidth: Int
        get() = sp.getInt("glide_width", 6)
        set(v) = sp.edit().putInt("glide_width", v.coerceIn(2, 16)).apply()
    /** Trail fade duration, 200..1500. */
    var glideFade: Int
        get() = sp.getInt("glide_fade", 650)
        set(v) = sp.edit().putInt("glide_fade", v.coerceIn(200, 1500)).apply()

    /** Customisable toolbar: the tool ids shown on the keyboard's tools row.
     *  Empty string = never customised. */
    var toolbarTools: String
        get() = sp.getString("toolbar_tools", "") ?: ""
        set(v) = sp.edit().putString("toolbar_tools", v).apply()

    /** Address of the translation server (scheme, host and port); blank = not set. */
    var translateUrl: String
        get() = sp.getString("translate_url", "") ?: ""
        set(v) = sp.edit().putString("translate_url", v).apply()
}
