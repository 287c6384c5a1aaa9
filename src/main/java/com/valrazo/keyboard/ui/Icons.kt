/*
 * Renders each Icon with strokes and fills on a Canvas, around a given centre and scaled by a size
 * in pixels. draw first puts the caller's Paint into a round-capped stroke state whose width
 * follows the size. A when block then picks the glyph, whose coordinates are fractions of r =
 * size/2, so most shapes stay within about one r of the centre. The object holds one Path and one
 * RectF that every call reuses. Branches switch the Paint's style, path effect or text settings as
 * they go, and the last style set is left on the Paint for the caller.
 */
package com.valrazo.keyboard.ui

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.sin

/** Vector drawers for the [Icon] set. */
object Icons {

    /**
     * These scratch objects are built into instead of allocated on every frame, so a branch that
     * draws two separate paths must reset path between them.
     */
    private val path = Path()
    private val rect = RectF()

    /**
     * size is the icon's full extent; for example, a size of 27.6 gives r = 13.8 and a stroke
     * width of about 3.04.
     */
    fun draw(c: Canvas, icon: Icon, cx: Float, cy: Float, size: Float, color: Int, p: Paint) {
        val r = size / 2f
        p.color = color
        // Stroke width scales with size, so thin and thick renderings keep the same proportions.
        p.strokeWidth = size * 0.11f
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        p.style = Paint.Style.STROKE
        path.reset()

        when (icon) {
            Icon.SHIFT, Icon.SHIFT_ON, Icon.CAPS -> {
                path.moveTo(cx, cy - r * 0.85f)
                path.lineTo(cx + r * 0.85f, cy + r * 0.05f)
                path.lineTo(cx + r * 0.4f, cy + r * 0.05f)
                path.lineTo(cx + r * 0.4f, cy + r * 0.7f)
                path.lineTo(cx - r * 0.4f, cy + r * 0.7f)
                path.lineTo(cx - r * 0.4f, cy + r * 0.05f)
                path.lineTo(cx - r * 0.85f, cy + r * 0.05f)
                path.close()
                // SHIFT is an outlined arrow, while SHIFT_ON and CAPS fill the same closed
                // outline.
                p.style = if (icon == Icon.SHIFT) Paint.Style.STROKE else Paint.Style.FILL_AND_STROKE
                c.drawPath(path, p)
                if (icon == Icon.CAPS) {
                    p.style = Paint.Style.STROKE
                    // The CAPS bar sits at cy + r, the lower edge of the nominal square; the style
                    // goes back to STROKE so the Paint is not left filling.
                    c.drawLine(cx - r * 0.4f, cy + r * 1f, cx + r * 0.4f, cy + r * 1f, p)
                }
            }
            Icon.DELETE -> {
                // This is a backspace outline whose left point is at cx - r and whose right edge
                // is a rectangle at cx + 0.95r.
                path.moveTo(cx - r * 1f, cy)
                path.lineTo(cx - r * 0.45f, cy - r * 0.7f)
                path.lineTo(cx + r * 0.95f, cy - r * 0.7f)
                path.lineTo(cx + r * 0.95f, cy + r * 0.7f)
                path.lineTo(cx - r * 0.45f, cy + r * 0.7f)
                path.close()
                c.drawPath(path, p)
                // The cross is centred slightly right of centre inside the box, with each arm
                // reaching 0.28r from its middle.
                val xs = r * 0.28f
                val xc = cx + r * 0.25f
                c.drawLine(xc - xs, cy - xs, xc + xs, cy + xs, p)
                c.drawLine(xc - xs, cy + xs, xc + xs, cy - xs, p)
            }
            Icon.RETURN -> {
                path.moveTo(cx + r * 0.8f, cy - r * 0.6f)
                path.lineTo(cx + r * 0.8f, cy + r * 0.1f)
                path.lineTo(cx - r * 0.7f, cy + r * 0.1f)
                c.drawPath(path, p)
                // Without this reset, the second drawPath would repeat the stem together with the
                // arrowhead.
                path.reset()
                path.moveTo(cx - r * 0.25f, cy - r * 0.35f)
                path.lineTo(cx - r * 0.7f, cy + r * 0.1f)
                path.lineTo(cx - r * 0.25f, cy + r * 0.55f)
                c.drawPath(path, p)
            }
            Icon.SEARCH -> {
                // The lens is offset up and left so that the handle, running from +0.25r to +0.8r,
                // fits inside the same square.
                c.drawCircle(cx - r * 0.15f, cy - r * 0.15f, r * 0.55f, p)
                c.drawLine(cx + r * 0.25f, cy + r * 0.25f, cx + r * 0.8f, cy + r * 0.8f, p)
            }
            Icon.SEND -> {
                path.moveTo(cx - r * 0.8f, cy - r * 0.7f)
                path.lineTo(cx + r * 0.9f, cy)
                path.lineTo(cx - r * 0.8f, cy + r * 0.7f)
                // This fourth point at cx - 0.5r cuts a notch into the back of the filled arrow.
                path.lineTo(cx - r * 0.5f, cy)
                path.close()
                p.style = Paint.Style.FILL
                c.drawPath(path, p)
            }
            Icon.DONE -> {
                // A checkmark made of two strokes, with the bend at (-0.2r, +0.55r).
                path.moveTo(cx - r * 0.7f, cy + r * 0.05f)
                path.lineTo(cx - r * 0.2f, cy + r * 0.55f)
                path.lineTo(cx + r * 0.75f, cy - r * 0.5f)
                c.drawPath(path, p)
            }
            Icon.NEXT -> {
                c.drawLine(cx - r * 0.7f, cy, cx + r * 0.7f, cy, p)
                path.moveTo(cx + r * 0.2f, cy - r * 0.5f)
                path.lineTo(cx + r * 0.7f, cy)
                path.lineTo(cx + r * 0.2f, cy + r * 0.5f)
                c.drawPath(path, p)
            }
            Icon.EMOJI -> {
                // The face is stroked, the eyes are filled dots, and the style is restored before
                // the mouth arc.
                c.drawCircle(cx, cy, r * 0.9f, p)
                p.style = Paint.Style.FILL
                c.drawCircle(cx - r * 0.32f, cy - r * 0.2f, r * 0.11f, p)
                c.drawCircle(cx + r * 0.32f, cy - r * 0.2f, r * 0.11f, p)
                p.style = Paint.Style.STROKE
                rect.set(cx - r * 0.5f, cy - r * 0.35f, cx + r * 0.5f, cy + r * 0.5f)
                // Canvas arc angles run clockwise from the positive x axis, so 20° to 160° traces
                // the lower half of the rect as a smile.
                c.drawArc(rect, 20f, 140f, false, p)
            }
            Icon.MIC -> {
                rect.set(cx - r * 0.3f, cy - r * 0.9f, cx + r * 0.3f, cy + r * 0.2f)
                p.style = Paint.Style.FILL
                c.drawRoundRect(rect, r * 0.3f, r * 0.3f, p)
                p.style = Paint.Style.STROKE
                rect.set(cx - r * 0.62f, cy - r * 0.45f, cx + r * 0.62f, cy + r * 0.55f)
                // The arc from 0° to 180° is the lower half of the rect, making a cradle under the
                // filled capsule, and a stem drops from its bottom at +0.55r.
                c.drawArc(rect, 0f, 180f, false, p)
                c.drawLine(cx, cy + r * 0.55f, cx, cy + r * 0.9f, p)
            }
            Icon.TRANSLATE -> {
                // two glyph boxes: "A" and "अ"
                val t = p.textAlign
                // The previous alignment, saved in t just above, is put back at the end, so only
                // this branch draws centred text; textSize is left at r * 0.9.
                p.textAlign = Paint.Align.CENTER
                rect.set(cx - r * 0.95f, cy - r * 0.9f, cx + r * 0.3f, cy + r * 0.25f)
                p.style = Paint.Style.STROKE
                c.drawRoundRect(rect, r * 0.2f, r * 0.2f, p)
                p.style = Paint.Style.FILL
                p.textSize = r * 0.9f
                // drawText places text by its baseline, so the baseline is pushed 0.31r below the
                // box centre to sit the glyph roughly in the middle.
                c.drawText("A", rect.centerX(), rect.centerY() + r * 0.31f, p)
                rect.set(cx - r * 0.05f, cy - r * 0.15f, cx + r * 0.95f, cy + r * 0.9f)
                p.style = Paint.Style.STROKE
                c.drawRoundRect(rect, r * 0.2f, r * 0.2f, p)
                p.style = Paint.Style.FILL
                c.drawText("अ", rect.centerX(), rect.centerY() + r * 0.31f, p)
                p.textAlign = t
            }
            Icon.RESIZE -> {
                rect.set(cx - r * 0.55f, cy - r * 0.55f, cx + r * 0.55f, cy + r * 0.55f)
                c.drawRoundRect(rect, r * 0.15f, r * 0.15f, p)
                // one arrow per side: left, right, up, down
                for (k in 0 until 4) {
                    // k selects a unit direction: 0 gives (-1, 0), 1 gives (1, 0), 2 gives (0, -1)
                    // and 3 gives (0, 1); each arrow runs from the box edge at 0.55r out to 0.98r.
                    val dx = when (k) { 0 -> -1f; 1 -> 1f; else -> 0f }
                    val dy = when (k) { 2 -> -1f; 3 -> 1f; else -> 0f }
                    val bx = cx + dx * r * 0.55f
                    val by = cy + dy * r * 0.55f
                    val ex = cx + dx * r * 0.98f
                    val ey = cy + dy * r * 0.98f
                    c.drawLine(bx, by, ex, ey, p)
                    // The two barbs step 0.2r back from the tip and 0.2r to each side. For k = 0
                    // the tip is at (cx - 0.98r, cy) and the barbs end at (cx - 0.78r, cy ∓ 0.2r).
                    c.drawLine(ex, ey, ex - dx * r * 0.2f + dy * r * 0.2f, ey - dy * r * 0.2f + dx * r * 0.2f, p)
                    c.drawLine(ex, ey, ex - dx * r * 0.2f - dy * r * 0.2f, ey - dy * r * 0.2f - dx * r * 0.2f, p)
                }
            }
            Icon.COPY -> {
                // The back sheet uses the default STROKE style; the front sheet overlaps it down
                // and to the left.
                rect.set(cx - r * 0.2f, cy - r * 0.85f, cx + r * 0.85f, cy + r * 0.5f)
                c.drawRoundRect(rect, r * 0.14f, r * 0.14f, p)
                rect.set(cx - r * 0.85f, cy - r * 0.5f, cx + r * 0.2f, cy + r * 0.85f)
                p.style = Paint.Style.STROKE
                c.drawRoundRect(rect, r * 0.14f, r * 0.14f, p)
            }
            Icon.PASTE -> {
                rect.set(cx - r * 0.75f, cy - r * 0.65f, cx + r * 0.75f, cy + r * 0.9f)
                c.drawRoundRect(rect, r * 0.14f, r * 0.14f, p)
                // The clip is drawn with FILL_AND_STROKE so that it reads as solid on top of the
                // board outline.
                rect.set(cx - r * 0.32f, cy - r * 0.88f, cx + r * 0.32f, cy - r * 0.42f)
                p.style = Paint.Style.FILL_AND_STROKE
                c.drawRoundRect(rect, r * 0.12f, r * 0.12f, p)
                p.style = Paint.Style.STROKE
                c.drawLine(cx - r * 0.4f, cy + r * 0.1f, cx + r * 0.4f, cy + r * 0.1f, p)
                c.drawLine(cx - r * 0.4f, cy + r * 0.45f, cx + r * 0.2f, cy + r * 0.45f, p)
            }
            Icon.CUT -> {
                // Two ring handles sit below centre, and the blades cross between them and the
                // top.
                c.drawCircle(cx - r * 0.5f, cy + r * 0.55f, r * 0.3f, p)
                c.drawCircle(cx + r * 0.5f, cy + r * 0.55f, r * 0.3f, p)
                c.drawLine(cx - r * 0.38f, cy + r * 0.3f, cx + r * 0.55f, cy - r * 0.85f, p)
                c.drawLine(cx + r * 0.38f, cy + r * 0.3f, cx - r * 0.55f, cy - r * 0.85f, p)
            }
            Icon.SELECT_ALL -> {
                rect.set(cx - r * 0.85f, cy - r * 0.85f, cx + r * 0.85f, cy + r * 0.85f)
                // The dashes are 0.35r long with 0.25r gaps, so the pattern grows with the icon.
                p.pathEffect = DashPathEffect(floatArrayOf(r * 0.35f, r * 0.25f), 0f)
                c.drawRoundRect(rect, r * 0.18f, r * 0.18f, p)
                // Clearing the effect here keeps the following lines solid and stops the dashes
                // carrying over to later draws with this Paint.
                p.pathEffect = null
                c.drawLine(cx - r * 0.4f, cy - r * 0.15f, cx + r * 0.4f, cy - r * 0.15f, p)
                c.drawLine(cx - r * 0.4f, cy + r * 0.25f, cx + r * 0.2f, cy + r * 0.25f, p)
            }
            Icon.GLIDE -> {
                path.moveTo(cx - r * 0.9f, cy + r * 0.6f)
                // A single cubic stroke stands for a swipe trail and ends at (+0.55r, -0.3r), near
                // the filled dot drawn next.
                path.cubicTo(cx - r * 0.5f, cy - r * 0.9f, cx + r * 0.1f, cy + r * 0.9f, cx + r * 0.55f, cy - r * 0.3f)
                c.drawPath(path, p)
                p.style = Paint.Style.FILL
                c.drawCircle(cx + r * 0.6f, cy - r * 0.4f, r * 0.2f, p)
            }
            Icon.HIDE -> {
                // This is a downward chevron above a flat bar at +0.85r.
                path.moveTo(cx - r * 0.7f, cy - r * 0.25f)
                path.lineTo(cx, cy + r * 0.45f)
                path.lineTo(cx + r * 0.7f, cy - r * 0.25f)
                c.drawPath(path, p)
                c.drawLine(cx - r * 0.7f, cy + r * 0.85f, cx + r * 0.7f, cy + r * 0.85f, p)
            }
            Icon.CHECK -> {
                // This is the same shape as DONE, except that the final point rises to -0.55r
                // instead of -0.5r.
                path.moveTo(cx - r * 0.7f, cy + r * 0.05f)
                path.lineTo(cx - r * 0.2f, cy + r * 0.55f)
                path.lineTo(cx + r * 0.75f, cy - r * 0.55f)
                c.drawPath(path, p)
            }
            Icon.MINUS -> {
                // The style is set explicitly because MINUS and PLUS are plain lines and should
                // not depend on earlier branches.
                p.style = Paint.Style.STROKE
                c.drawLine(cx - r * 0.7f, cy, cx + r * 0.7f, cy, p)
            }
            Icon.PLUS -> {
                p.style = Paint.Style.STROKE
                c.drawLine(cx - r * 0.7f, cy, cx + r * 0.7f, cy, p)
                c.drawLine(cx, cy - r * 0.7f, cx, cy + r * 0.7f, p)
            }
            Icon.GRID -> {
                p.style = Paint.Style.FILL
                // s is the offset of the top-left cell and g sets the corner radius, which is
                // 0.35r.
                val s = r * 0.8f; val g = r * 0.14f
                for (yy in 0..1) for (xx in 0..1) {
                    // When xx is 0, x becomes cx - 0.8r; otherwise it becomes cx + 0.05r. Each
                    // cell is 0.76r wide, so the left cell ends at cx - 0.04r, leaving a 0.09r gap
                    // before the right cell; y follows the same rule.
                    val x = cx + (if (xx == 0) -s else r * 0.05f)
                    val y = cy + (if (yy == 0) -s else r * 0.05f)
                    rect.set(x, y, x + s * 0.95f, y + s * 0.95f)
                    c.drawRoundRect(rect, g * 2.5f, g * 2.5f, p)
                }
            }
            Icon.CLIPBOARD -> {
                // The board is outlined, and a filled clip straddles its top edge between -0.95r
                // and -0.55r.
                rect.set(cx - r * 0.7f, cy - r * 0.75f, cx + r * 0.7f, cy + r * 0.9f)
                c.drawRoundRect(rect, r * 0.18f, r * 0.18f, p)
                rect.set(cx - r * 0.32f, cy - r * 0.95f, cx + r * 0.32f, cy - r * 0.55f)
                p.style = Paint.Style.FILL
                c.drawRoundRect(rect, r * 0.12f, r * 0.12f, p)
                p.style = Paint.Style.STROKE
                c.drawLine(cx - r * 0.35f, cy, cx + r * 0.35f, cy, p)
                c.drawLine(cx - r * 0.35f, cy + r * 0.4f, cx + r * 0.2f, cy + r * 0.4f, p)
            }
            Icon.NOTE -> {
                rect.set(cx - r * 0.7f, cy - r * 0.85f, cx + r * 0.7f, cy + r * 0.85f)
                c.drawRoundRect(rect, r * 0.18f, r * 0.18f, p)
                c.drawLine(cx - r * 0.35f, cy - r * 0.3f, cx + r * 0.35f, cy - r * 0.3f, p)
                c.drawLine(cx - r * 0.35f, cy + r * 0.05f, cx + r * 0.35f, cy + r * 0.05f, p)
                c.drawLine(cx - r * 0.35f, cy + r * 0.4f, cx + r * 0.1f, cy + r * 0.4f, p)
            }
            Icon.PIN, Icon.PIN_ON -> {
                // PIN_ON fills the pin head, PIN only outlines it, and both share the stroked
                // needle below.
                p.style = if (icon == Icon.PIN_ON) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                path.moveTo(cx - r * 0.35f, cy - r * 0.85f)
                path.lineTo(cx + r * 0.35f, cy - r * 0.85f)
                path.lineTo(cx + r * 0.25f, cy - r * 0.1f)
                path.lineTo(cx + r * 0.65f, cy + r * 0.2f)
                path.lineTo(cx - r * 0.65f, cy + r * 0.2f)
                path.lineTo(cx - r * 0.25f, cy - r * 0.1f)
                path.close()
                c.drawPath(path, p)
                p.style = Paint.Style.STROKE
                c.drawLine(cx, cy + r * 0.2f, cx, cy + r * 0.95f, p)
            }
            Icon.TRASH -> {
                // The lid line and the shorter handle line come first, followed by an open tapered
                // body whose top is left unclosed under the lid.
                c.drawLine(cx - r * 0.75f, cy - r * 0.55f, cx + r * 0.75f, cy - r * 0.55f, p)
                c.drawLine(cx - r * 0.25f, cy - r * 0.85f, cx + r * 0.25f, cy - r * 0.85f, p)
                path.moveTo(cx - r * 0.55f, cy - r * 0.4f)
                path.lineTo(cx - r * 0.45f, cy + r * 0.9f)
                path.lineTo(cx + r * 0.45f, cy + r * 0.9f)
                path.lineTo(cx + r * 0.55f, cy - r * 0.4f)
                c.drawPath(path, p)
            }
            Icon.PALETTE -> {
                // This is a stroked outer ring with three filled paint dots of radius 0.12r.
                c.drawCircle(cx, cy, r * 0.9f, p)
                p.style = Paint.Style.FILL
                c.drawCircle(cx - r * 0.3f, cy - r * 0.25f, r * 0.12f, p)
                c.drawCircle(cx + r * 0.25f, cy - r * 0.3f, r * 0.12f, p)
                c.drawCircle(cx + r * 0.35f, cy + r * 0.2f, r * 0.12f, p)
            }
            Icon.FLOATING -> {
                // An open L-shaped back window is drawn first, with a rounded front window
                // overlapping its lower right and a bar across it.
                path.moveTo(cx - r * 0.95f, cy + r * 0.3f)
                path.lineTo(cx - r * 0.95f, cy - r * 0.85f)
                path.lineTo(cx + r * 0.45f, cy - r * 0.85f)
                path.lineTo(cx + r * 0.45f, cy - r * 0.4f)
                c.drawPath(path, p)
                rect.set(cx - r * 0.55f, cy - r * 0.4f, cx + r * 0.95f, cy + r * 0.85f)
                c.drawRoundRect(rect, r * 0.2f, r * 0.2f, p)
                c.drawLine(cx - r * 0.15f, cy - r * 0.05f, cx + r * 0.55f, cy - r * 0.05f, p)
            }
            Icon.SETTINGS -> {
                c.drawCircle(cx, cy, r * 0.35f, p)
                // Eight spokes, one every 45°, run from 0.62r to 0.95r around a ring of radius
                // 0.35r.
                for (i in 0 until 8) {
                    val a = Math.toRadians(i * 45.0)
                    val x1 = cx + (cos(a) * r * 0.62f).toFloat()
                    val y1 = cy + (sin(a) * r * 0.62f).toFloat()
                    val x2 = cx + (cos(a) * r * 0.95f).toFloat()
                    val y2 = cy + (sin(a) * r * 0.95f).toFloat()
                    c.drawLine(x1, y1, x2, y2, p)
                }
            }
            Icon.ONEHAND_L, Icon.ONEHAND_R -> {
                // dir shifts the body 0.2r to one side and places the arrow on the other. For
                // ONEHAND_L, where dir is -1, the body is centred at cx - 0.2r and the arrow tip
                // is at cx + 0.95r.
                val dir = if (icon == Icon.ONEHAND_L) -1f else 1f
                rect.set(cx - r * 0.5f + dir * r * 0.2f, cy - r * 0.85f, cx + r * 0.5f + dir * r * 0.2f, cy + r * 0.85f)
                c.drawRoundRect(rect, r * 0.2f, r * 0.2f, p)
                // arrow pointing outward
                c.drawLine(cx - dir * r * 0.95f, cy, cx - dir * r * 0.55f, cy, p)
                path.moveTo(cx - dir * r * 0.7f, cy - r * 0.25f)
                path.lineTo(cx - dir * r * 0.95f, cy)
                path.lineTo(cx - dir * r * 0.7f, cy + r * 0.25f)
                c.drawPath(path, p)
            }
            Icon.KEYBOARD -> {
                rect.set(cx - r * 0.95f, cy - r * 0.6f, cx + r * 0.95f, cy + r * 0.6f)
                c.drawRoundRect(rect, r * 0.18f, r * 0.18f, p)
                p.style = Paint.Style.FILL
                // The dots sit 0.34r apart in a row of five and a row of three, all centred on cx,
                // above a filled space bar 0.9r wide.
                for (i in -2..2) {
                    c.drawCircle(cx + i * r * 0.34f, cy - r * 0.2f, r * 0.07f, p)
                }
                for (i in -1..1) {
                    c.drawCircle(cx + i * r * 0.34f, cy + r * 0.05f, r * 0.07f, p)
                }
                rect.set(cx - r * 0.45f, cy + r * 0.25f, cx + r * 0.45f, cy + r * 0.37f)
                c.drawRect(rect, p)
            }
            Icon.CLOSE -> {
                // The two diagonals each span 0.6r from centre in both axes, forming an X.
                c.drawLine(cx - r * 0.6f, cy - r * 0.6f, cx + r * 0.6f, cy + r * 0.6f, p)
                c.drawLine(cx - r * 0.6f, cy + r * 0.6f, cx + r * 0.6f, cy - r * 0.6f, p)
            }
        }
    }
}
