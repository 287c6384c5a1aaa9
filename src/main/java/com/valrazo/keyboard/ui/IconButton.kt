/*
 * Draws one Icon as a clickable View. onDraw fills an optional background, then passes the centre,
 * a size taken from the shorter side and the current colour to Icons.draw, which reuses this
 * view's Paint.
 */
package com.valrazo.keyboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/**
 * A flat, vector-drawn icon button. The optional background is drawn as a
 * circle or a rounded rect; the glyph is drawn with simple strokes and is
 * dimmed while pressed.
 */
class IconButton(ctx: Context, var icon: Icon, private val circleBg: Boolean = false) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bg: Int = 0
    private var color: Int = Color.WHITE
    fun setBg(v: Int) { bg = v; invalidate() }
    fun setColor(v: Int) { color = v; invalidate() }

    init { isClickable = true }
    override fun drawableStateChanged() { super.drawableStateChanged(); invalidate() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f; val cy = h / 2f
        val m = min(w, h)
        // A bg of 0 means no background is drawn at all.
        if (bg != 0) {
            paint.style = Paint.Style.FILL
            paint.color = bg
            if (circleBg) c.drawCircle(cx, cy, m / 2f, paint)
            else c.drawRoundRect(0f, 0f, w, h, 18f, 18f, paint)
        }
        // Pressing forces the alpha to 0x99 whatever it was before, so white 0xFFFFFFFF draws as
        // 0x99FFFFFF; drawableStateChanged invalidates so this shows at once.
        val col = if (isPressed) (color and 0x00FFFFFF) or 0x99000000.toInt() else color
        Icons.draw(c, icon, cx, cy, m * if (circleBg) 0.5f else 0.46f, col, paint)
    }
}
