/*
 * Draws one of eight animated background effects onto a canvas, each computed from the clock time
 * alone so no particle state is kept between frames. draw is the only entry point: it scales time
 * by speed, clamps density, then branches on the effect index. Inside the branches, rnd gives
 * stable per-particle seeds, pick and rotateHue choose colors, and alpha sets opacity. The
 * caller's Paint is changed (style, color, stroke, shader) and is left with no shader and FILL
 * style. The star and heart shapes are built in one shared Path.
 */
package com.valrazo.keyboard.ime

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Background particle / effect layer. Every effect is procedural and driven by
 * time.
 *
 * colorMode: 0 = monochrome (accent or the effect's own default color),
 * 1 = rainbow, anything else is used directly as the color. Density (clamped
 * to 0.1..1) scales the number of particles.
 */
object BgEffects {

    /**
     * Display names indexed by the effect number passed to draw; index 0, Off, matches the early
     * return for effect <= 0, and entries 1 to 8 match the when branches.
     */
    val NAMES = listOf(
        "Off", "Bubbles", "Twinkling stars", "Snow", "Rain",
        "Fireflies", "Aurora", "Floating hearts", "Breathing glow",
    )

    // shared path reused by the sparkle and heart shapes
    private val path = Path()

    // deterministic per-particle pseudo random (stable across frames, 0..1)
    private fun rnd(i: Int, salt: Int): Float {
        // Mixes index and salt with wrapping Int multiplies and xor-shifts, then keeps the low 16
        // bits, so each (i, salt) pair maps to one fixed value in 0..1; separate salts give
        // separate attributes such as x, phase or size, so particles keep their traits from frame
        // to frame.
        var h = i * 374761393 + salt * 668265263
        h = (h xor (h ushr 13)) * 1274126177
        h = h xor (h ushr 16)
        return (h and 0xFFFF).toFloat() / 65535f
    }

    /**
     * Replaces c's own alpha byte with a, clamped to 0..1 and scaled to 255; for example a = 0.55
     * gives 140.
     */
    private fun alpha(c: Int, a: Float): Int =
        (c and 0x00FFFFFF) or ((a.coerceIn(0f, 1f) * 255).toInt() shl 24)

    /** Pick a particle color for particle index i at time t. */
    private fun pick(mode: Int, accent: Int, i: Int, t: Float): Int = when (mode) {
        0 -> accent            // monochrome (alpha applied by caller)
        // Hue advances 37 degrees per index and 25 per unit of t, and the second modulo keeps it
        // in 0..360 for negative t; i = 2, t = 4 gives 74 + 100 = 174. Because 0 and 1 are modes,
        // those two values can never be a literal color.
        1 -> Color.HSVToColor(floatArrayOf(((i * 37 + t * 25f) % 360f + 360f) % 360f, 0.6f, 1f)) // rainbow
        else -> mode           // any other mode is the color itself
    }

    fun draw(
        c: Canvas, p: Paint, w: Float, h: Float,
        nowMs: Long, effect: Int, colorMode: Int, accent: Int,
        density: Float, speed: Float, dp: Float,
    ) {
        // Nothing is drawn for Off, negative indexes or an empty canvas; indexes above 8 pass this
        // check but match no branch.
        if (effect <= 0 || w <= 0f || h <= 0f) return
        // Speed scales the clock itself, so every rate in the branches changes together; speed 0
        // freezes the frame.
        val t = nowMs / 1000f * speed
        // Bubbles, for example, range from 6 + 2 = 8 at density 0.1 to 26 at density 1.
        val dens = density.coerceIn(0.1f, 1f)
        // Clears any shader left on the Paint so the solid-color branches are not drawn through an
        // old gradient.
        p.shader = null

        when (effect) {
            // ── BUBBLES ────────────────────────────────────────────────────
            1 -> {
                val n = (6 + 20 * dens).toInt()
                p.style = Paint.Style.STROKE; p.strokeWidth = 1.4f * dp
                for (i in 0 until n) {
                    // Phase loops through 0..1 at a per-bubble rate, offset by a per-bubble start
                    // so the bubbles do not rise in step.
                    val ph = (t * (0.05f + rnd(i, 3) * 0.08f) + rnd(i, 2)) % 1f
                    val x = rnd(i, 1) * w + sin(t * 0.8f + rnd(i, 2) * 6f) * 10f * dp
                    // Phase 0 places the bubble at 1.1h, below the bottom, and phase 1 at -0.1h,
                    // above the top.
                    val y = h * (1.1f - ph * 1.2f)
                    val r = (3f + rnd(i, 4) * 8f) * dp
                    // A half sine is zero at both ends of the loop, so the wrap from top back to
                    // bottom is invisible.
                    val a = sin(ph * Math.PI.toFloat()) * 0.55f
                    val col = pick(colorMode, accent, i, t)
                    p.color = alpha(col, a); c.drawCircle(x, y, r, p)
                    // Fill is used for the small highlight up-left of the centre, then stroke is
                    // restored for the next ring.
                    p.style = Paint.Style.FILL; p.color = alpha(0xFFFFFFFF.toInt(), a * 0.6f)
                    c.drawCircle(x - r * 0.35f, y - r * 0.35f, r * 0.18f, p)
                    p.style = Paint.Style.STROKE
                }
                p.style = Paint.Style.FILL
            }
            // ── TWINKLING STARS ───────────────────────────────────────────
            2 -> {
                val n = (12 + 36 * dens).toInt()
                p.style = Paint.Style.FILL
                for (i in 0 until n) {
                    // Twinkle runs 0..1 at a per-star speed and phase; it scales the radius (40 to
                    // 100 percent) and alpha (0.25 to 0.95).
                    val tw = 0.5f + 0.5f * sin(t * (1f + rnd(i, 3) * 2f) + rnd(i, 1) * 20f)
                    val x = rnd(i, 1) * w
                    val y = rnd(i, 2) * h
                    val r = (0.8f + rnd(i, 3) * 2.2f) * dp * (0.4f + tw * 0.6f)
                    val col = pick(colorMode, if (colorMode == 0) 0xFFFFF4C2.toInt() else accent, i, t)
                    p.color = alpha(col, 0.25f + tw * 0.7f)
                    // About 30 percent of stars, chosen by a fixed salt, become sparkles.
                    if (rnd(i, 5) > 0.7f) {
                        // 4-point sparkle
                        val s = r * 2.6f
                        path.reset()
                        // Each quadTo uses the centre as control point, pulling the sides inward
                        // so the four tips at distance s form a concave star.
                        path.moveTo(x, y - s); path.quadTo(x, y, x + s, y); path.quadTo(x, y, x, y + s)
                        path.quadTo(x, y, x - s, y); path.quadTo(x, y, x, y - s)
                        c.drawPath(path, p)
                    } else c.drawCircle(x, y, r, p)
                }
            }
            // ── SNOW ──────────────────────────────────────────────────────
            3 -> {
                val n = (10 + 40 * dens).toInt()
                p.style = Paint.Style.FILL
                for (i in 0 until n) {
                    val ph = (t * (0.07f + rnd(i, 3) * 0.1f) + rnd(i, 2)) % 1f
                    val x = rnd(i, 1) * w + sin(t * 0.6f + rnd(i, 2) * 9f) * 14f * dp
                    // Flakes fall from -0.05h to 1.05h, past both edges, so they enter and leave
                    // off screen without fading.
                    val y = (ph * 1.1f - 0.05f) * h
                    val col = if (colorMode == 0) 0xFFFFFFFF.toInt() else pick(colorMode, accent, i, t)
                    p.color = alpha(col, 0.35f + rnd(i, 4) * 0.5f)
                    c.drawCircle(x, y, (1.2f + rnd(i, 3) * 2.4f) * dp, p)
                }
            }
            // ── RAIN ──────────────────────────────────────────────────────
            4 -> {
                val n = (8 + 34 * dens).toInt()
                p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND
                for (i in 0 until n) {
                    val ph = (t * (0.6f + rnd(i, 3) * 0.6f) + rnd(i, 2)) % 1f
                    // x slides right by up to 12 dp over the fall, and the streak is drawn up and
                    // left of the head, slanting along that motion.
                    val x = rnd(i, 1) * w + ph * 12f * dp
                    val y = h * (-0.1f + ph * 1.15f)
                    p.strokeWidth = (1f + rnd(i, 4)) * dp
                    p.color = alpha(pick(colorMode, if (colorMode == 0) 0xFFA9D4FF.toInt() else accent, i, t), 0.15f + rnd(i, 5) * 0.35f)
                    c.drawLine(x, y, x - 3f * dp, y - (9f + rnd(i, 3) * 10f) * dp, p)
                }
                p.style = Paint.Style.FILL
            }
            // ── FIREFLIES (glow) ──────────────────────────────────────────
            5 -> {
                val n = (4 + 14 * dens).toInt()
                p.style = Paint.Style.FILL
                for (i in 0 until n) {
                    val x = w * (rnd(i, 1) + sin(t * 0.5f + rnd(i, 2) * 7f) * 0.12f)
                    val y = h * (rnd(i, 2) + cos(t * 0.4f + rnd(i, 1) * 5f) * 0.18f)
                    // Pulse stays within 0.3..1, so a firefly dims but never disappears.
                    val pulse = 0.3f + 0.7f * (0.5f + 0.5f * sin(t * 1.6f + rnd(i, 3) * 12f))
                    val rad = (7f + rnd(i, 3) * 7f) * dp
                    val col = pick(colorMode, if (colorMode == 0) 0xFFFFE066.toInt() else accent, i, t)
                    // Alpha goes from pulse*0.9 at the centre to pulse*0.25 at 45 percent of the
                    // radius, then to transparent at the edge.
                    val sh = RadialGradient(x, y, rad,
                        intArrayOf(alpha(col, pulse * 0.9f), alpha(col, pulse * 0.25f), Color.TRANSPARENT),
                        floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
                    p.shader = sh; c.drawCircle(x, y, rad, p)
                }
                p.shader = null
            }
            // ── AURORA ────────────────────────────────────────────────────
            6 -> {
                // big slow blobs of color drifting
                p.style = Paint.Style.FILL
                val blobs = 3
                for (k in 0 until blobs) {
                    val cx = w * (0.5f + 0.42f * sin(t * 0.25f + k * 2.1f))
                    val cy = h * (0.5f + 0.35f * cos(t * 0.2f + k * 1.7f))
                    // A radius of at least the full height keeps every blob spread over most of
                    // the canvas.
                    val rad = max(w * 0.45f, h)
                    val col = when (colorMode) {
                        // The accent hue is turned by -38, 0 and +38 degrees for k = 0, 1, 2;
                        // fixed saturation and value replace the accent's own.
                        0 -> Color.HSVToColor(floatArrayOf(rotateHue(accent, k * 38f - 38f), 0.7f, 1f)) // monochrome → derived hues from accent
                        // Rainbow blobs sit 120 degrees apart and turn together over time.
                        1 -> Color.HSVToColor(floatArrayOf((k * 120f + t * 20f) % 360f, 0.65f, 1f))
                        else -> if (k == 1) colorMode else alpha(colorMode, 1f) // outer blobs use the color fully opaque
                    }
                    val sh = RadialGradient(cx, cy, rad,
                        intArrayOf(alpha(col, 0.34f), alpha(col, 0.10f), Color.TRANSPARENT),
                        floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
                    p.shader = sh; c.drawCircle(cx, cy, rad, p)
                }
                p.shader = null
            }
            // ── FLOATING HEARTS ───────────────────────────────────────────
            7 -> {
                val n = (4 + 12 * dens).toInt()
                p.style = Paint.Style.FILL
                for (i in 0 until n) {
                    val ph = (t * (0.05f + rnd(i, 3) * 0.07f) + rnd(i, 2)) % 1f
                    val x = rnd(i, 1) * w + sin(t * 0.9f + rnd(i, 2) * 6f) * 9f * dp
                    // Hearts rise and fade the same way as bubbles, with their own rates and sway.
                    val y = h * (1.1f - ph * 1.2f)
                    val s = (4f + rnd(i, 4) * 5f) * dp
                    p.color = alpha(pick(colorMode, if (colorMode == 0) 0xFFFF5C8A.toInt() else accent, i, t),
                        sin(ph * Math.PI.toFloat()) * 0.55f)
                    // heart path: two lobes + bottom point
                    path.reset()
                    // Starts at the bottom tip, curves up the left lobe to the notch at y - 0.35s,
                    // then mirrors down the right lobe back to the tip.
                    path.moveTo(x, y + 0.9f * s)
                    path.cubicTo(x - 1.5f * s, y - 0.1f * s, x - 0.8f * s, y - 1.2f * s, x, y - 0.35f * s)
                    path.cubicTo(x + 0.8f * s, y - 1.2f * s, x + 1.5f * s, y - 0.1f * s, x, y + 0.9f * s)
                    path.close()
                    c.drawPath(path, p)
                }
            }
            // ── BREATHING GLOW ────────────────────────────────────────────
            8 -> {
                val breath = 0.5f + 0.5f * sin(t * 1.1f)
                // Centre sits just below the bottom edge, so only the upper part of the glow
                // shows; its radius swings from 0.55w to 0.8w.
                val cx = w / 2f; val cy = h * 1.05f
                val rad = w * (0.55f + 0.25f * breath)
                // There is one glow, so index 0 is passed; in rainbow mode only time moves its
                // hue.
                val col = pick(colorMode, accent, 0, t)
                p.style = Paint.Style.FILL
                val sh = RadialGradient(cx, cy, rad,
                    intArrayOf(alpha(col, 0.30f + 0.22f * breath), alpha(col, 0.08f), Color.TRANSPARENT),
                    floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
                p.shader = sh; c.drawCircle(cx, cy, rad, p)
                p.shader = null
            }
        }
        // The paint goes back to FILL style whichever branch ran.
        p.style = Paint.Style.FILL
    }

    /**
     * Hue of color turned by deg and wrapped to 0..360; hue 10 turned by -38 gives -28, then 332.
     */
    private fun rotateHue(color: Int, deg: Float): Float {
        val hsv = FloatArray(3); Color.colorToHSV(color, hsv)
        return ((hsv[0] + deg) % 360f + 360f) % 360f
    }
}
