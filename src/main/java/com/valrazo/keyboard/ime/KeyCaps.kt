/*
 * Paints one key cap onto a canvas in one of eight looks, reusing the caller's Paint and one
 * shared scratch rectangle. Every extra colour is derived from the key's fill, the accent and the
 * label colour by blending channels or scaling alpha. draw resets the shader and style before
 * choosing a look, and always ends with no shader and the style on fill, so the caller can reuse
 * the paint for the label. Calls must not overlap, since draw and stroke share the one rectangle.
 */
package com.valrazo.keyboard.ime

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

/**
 * Key-cap looks (Prefs.keyStyle): 0 is the plain fill, 1..7 build an edge,
 * outline, gradient, glow, gloss, neon frame or shadow from the key's fill,
 * the accent and the label colour.
 */
object KeyCaps {
    /**
     * Indexed like the style numbers draw accepts; any number other than 1..7 falls to the flat
     * branch.
     */
    val NAMES = listOf("Flat", "Raised", "Outline", "Gradient", "Glow", "Glass", "Neon", "Shadow")

    /**
     * Reused by draw and stroke so no RectF is allocated per key.
     */
    private val tmp = RectF()

    fun draw(
        c: Canvas, p: Paint, r: RectF, radius: Float, fill: Int, style: Int,
        accent: Int, text: Int, pressed: Boolean, isEnter: Boolean, density: Float,
    ) {
        val dp = density
        p.shader = null
        p.style = Paint.Style.FILL
        when (style) {
            1 -> {                               // Raised: a darker lip under the cap, gone while pressed
                // The cap moves down by the lip when pressed. At density 2 at rest it spans top to
                // bottom minus 5 px, showing a 5 px dark lip below. Pressed, it spans top plus 5
                // px to bottom, flush with the dark layer.
                val lip = if (pressed) 0f else 2.5f * dp
                p.color = darken(fill, 0.35f)
                c.drawRoundRect(r, radius, radius, p)
                tmp.set(r.left, r.top + (2.5f * dp - lip), r.right, r.bottom - lip)
                p.color = fill
                c.drawRoundRect(tmp, radius, radius, p)
            }
            2 -> {                               // Outline: faint body, label-coloured edge
                p.color = withAlpha(fill, 0.35f)
                c.drawRoundRect(r, radius, radius, p)
                stroke(c, p, r, radius, if (isEnter) accent else withAlpha(text, if (pressed) 0.9f else 0.5f), 1.5f * dp)
            }
            3 -> {                               // Gradient: light top to the fill
                p.shader = LinearGradient(0f, r.top, 0f, r.bottom,
                    lighten(fill, if (pressed) 0.05f else 0.22f), fill, Shader.TileMode.CLAMP)
                c.drawRoundRect(r, radius, radius, p)
                p.shader = null
            }
            4 -> {                               // Glow: accent halo around the cap
                // Three rings drawn outermost first, each 1dp closer to the cap. The alpha grows
                // inward: unpressed, l = 3, 2, 1 scale the accent's alpha by 0.04, 0.08 and 0.12.
                for (l in 3 downTo 1) {
                    tmp.set(r.left - l * dp, r.top - l * dp, r.right + l * dp, r.bottom + l * dp)
                    p.color = withAlpha(accent, (if (pressed) 0.30f else 0.12f) * (4 - l) / 3f)
                    c.drawRoundRect(tmp, radius + l * dp, radius + l * dp, p)
                }
                p.color = fill
                c.drawRoundRect(r, radius, radius, p)
            }
            5 -> {                               // Glass: gloss over the upper half
                p.color = fill
                c.drawRoundRect(r, radius, radius, p)
                tmp.set(r.left, r.top, r.right, r.centerY())
                p.color = withAlpha(0xFFFFFFFF.toInt(), if (pressed) 0.06f else 0.18f)
                c.drawRoundRect(tmp, radius, radius, p)
            }
            6 -> {                               // Neon: dark body, accent frame
                p.color = darken(fill, 0.55f)
                c.drawRoundRect(r, radius, radius, p)
                stroke(c, p, r, radius, if (isEnter) lighten(accent, 0.4f) else accent, (if (pressed) 2.5f else 1.5f) * dp)
            }
            7 -> {                               // Shadow: soft drop shadow below
                if (!pressed) {
                    tmp.set(r.left, r.top + 2f * dp, r.right, r.bottom + 2f * dp)
                    p.color = 0x59000000
                    c.drawRoundRect(tmp, radius, radius, p)
                }
                p.color = fill
                c.drawRoundRect(r, radius, radius, p)
            }
            else -> {
                p.color = fill
                c.drawRoundRect(r, radius, radius, p)
            }
        }
        p.style = Paint.Style.FILL
    }

    /** Moves [color] toward white by [f] (0..1), keeping its alpha. */
    fun lighten(color: Int, f: Float): Int = mix(color, 0xFFFFFFFF.toInt(), f)

    private fun darken(color: Int, f: Float): Int = mix(color, 0xFF000000.toInt(), f)

    private fun mix(a: Int, b: Int, f: Float): Int {
        // Each RGB channel moves linearly from a toward b and is truncated. For example, a channel
        // of 100 lightened by 0.22 gives 100 + 155 × 0.22 = 134.1, stored as 134; the alpha always
        // comes from a.
        fun ch(s: Int) = (((a shr s) and 0xFF) + ((((b shr s) and 0xFF) - ((a shr s) and 0xFF)) * f)).toInt() shl s
        return (a and 0xFF000000.toInt()) or ch(16) or ch(8) or ch(0)
    }

    /**
     * Scales the colour's existing alpha rather than replacing it, so an opaque colour at 0.5 gets
     * alpha 127. ushr keeps the alpha of opaque colours positive.
     */
    private fun withAlpha(color: Int, a: Float): Int =
        (color and 0x00FFFFFF) or (((color ushr 24) * a).toInt() shl 24)

    private fun stroke(c: Canvas, p: Paint, r: RectF, radius: Float, color: Int, w: Float) {
        p.style = Paint.Style.STROKE
        p.strokeWidth = w
        p.color = color
        // Insets by half the stroke width because the stroke is centred on the path; this keeps
        // the whole line inside the key.
        tmp.set(r.left + w / 2, r.top + w / 2, r.right - w / 2, r.bottom - w / 2)
        c.drawRoundRect(tmp, radius, radius, p)
        p.style = Paint.Style.FILL
    }
}
