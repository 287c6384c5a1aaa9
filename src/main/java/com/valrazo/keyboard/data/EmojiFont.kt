package com.valrazo.keyboard.data

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.TextView

/**
 * Loads the bundled emoji font (assets/fonts/ios_emoji.ttf) once.
 *
 * Resilience: every failure (missing asset, corrupt font) returns null and the
 * keyboard keeps working with the device emoji font.
 */
object EmojiFont {
    @Volatile private var tf: Typeface? = null
    @Volatile private var tried = false

    fun get(ctx: Context): Typeface? {
        // Double-checked: tried is set after tf, so a thread that sees tried as true also sees tf.
        // A failed load is cached as null and never retried.
        if (!tried) synchronized(this) {
            if (!tried) {
                tf = runCatching {
                    Typeface.createFromAsset(ctx.applicationContext.assets, "fonts/ios_emoji.ttf")
                }.getOrNull()
                tried = true
            }
        }
        return tf
    }

    /** Point a TextView's paint at the emoji font (typeface unchanged if it isn't available). */
    fun apply(tv: TextView) {
        get(tv.context)?.let { tv.typeface = it }
        tv.paint.apply {
            isAntiAlias = true
            isFilterBitmap = true
            // Smooths glyphs that the font draws from bitmaps when they are scaled.
            flags = flags or Paint.FILTER_BITMAP_FLAG
        }
        // No extra font padding around the glyphs.
        tv.includeFontPadding = false
    }
}
