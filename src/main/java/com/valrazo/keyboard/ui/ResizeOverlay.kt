/*
 * Draws a tinted frame with edge handles and corner dots, and turns drags that start near its
 * edges into resize callbacks. A touch down within the edge band records which edges were grabbed,
 * as LEFT, RIGHT, TOP and BOTTOM bit flags, and stores the raw screen position. Each later move
 * passes the total offset from that point to onMove, and up or cancel ends the drag. Done and
 * Reset buttons centered in the overlay pass their clicks to onDone and onReset. applyColors
 * stores the accent that onDraw uses and restyles both buttons.
 */
package com.valrazo.keyboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class ResizeOverlay(ctx: Context) : FrameLayout(ctx) {

    /** Called when the user touches an edge: pass which edges ([LEFT|RIGHT|TOP|BOTTOM]) are being dragged. */
    var onStart: ((Int) -> Unit)? = null
    /**
     * Receives the edge flags plus the total dx and dy in raw screen pixels since the down event,
     * not the change since the last move.
     */
    var onMove: ((Int, Float, Float) -> Unit)? = null
    var onDone: (() -> Unit)? = null
    var onReset: (() -> Unit)? = null

    private val d = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var accent = 0xFF5B9BF5.toInt()
    private var downX = 0f
    private var downY = 0f
    private var edges = 0
    /**
     * Width of the edge touch band, 38dp; at density 2 that is 76px from each side.
     */
    private val zone = 38f * d

    private val done = TextView(ctx)
    private val reset = TextView(ctx)

    init {
        setWillNotDraw(false)
        // Done / Reset buttons, centered
        val btns = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        listOf(reset to "Reset", done to "Done").forEach { (b, t) ->
            b.text = t; b.gravity = Gravity.CENTER; b.textSize = 15f; b.typeface = Typeface.DEFAULT_BOLD
            b.setPadding((22f * d).toInt(), 0, (22f * d).toInt(), 0)
            btns.addView(b, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (40f * d).toInt()).apply {
                marginStart = (6f * d).toInt(); marginEnd = (6f * d).toInt() })
        }
        done.setOnClickListener { onDone?.invoke() }
        reset.setOnClickListener { onReset?.invoke() }
        addView(btns, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        applyColors(accent, 0xFF2E2E32.toInt(), 0xFFFFFFFF.toInt())
    }

    fun applyColors(accentColor: Int, funcColor: Int, textColor: Int) {
        this.accent = accentColor
        done.setTextColor(0xFFFFFFFF.toInt())
        done.background = GradientDrawable().apply { setColor(accentColor); cornerRadius = 20f * d }
        reset.setTextColor(textColor)
        reset.background = GradientDrawable().apply { setColor(funcColor); cornerRadius = 20f * d }
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // faint full-area tint so the user sees the resize mode
        paint.style = Paint.Style.FILL
        // Keeps the accent's RGB and swaps its alpha for 0x26, about 15% opacity, so the tint
        // stays faint.
        paint.color = (accent and 0x00FFFFFF) or 0x26000000
        c.drawRect(0f, 0f, w, h, paint)
        // frame outline
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.5f * d; paint.color = accent
        rect.set(2f * d, 2f * d, w - 2f * d, h - 2f * d)
        c.drawRoundRect(rect, 10f * d, 10f * d, paint)
        // edge midpoint handles
        val len = 40f * d; val th = 6f * d
        paint.style = Paint.Style.FILL; paint.color = accent
        fun pill(l: Float, t: Float, r: Float, b: Float) { rect.set(l, t, r, b); c.drawRoundRect(rect, th / 2, th / 2, paint) }
        pill(2f * d, h / 2 - len / 2, 2f * d + th, h / 2 + len / 2)            // left
        pill(w - 2f * d - th, h / 2 - len / 2, w - 2f * d, h / 2 + len / 2)    // right
        pill(w / 2 - len / 2, 2f * d, w / 2 + len / 2, 2f * d + th)            // top
        pill(w / 2 - len / 2, h - 2f * d - th, w / 2 + len / 2, h - 2f * d)    // bottom
        // corner dots
        val dot = 5f * d
        // Each dot is inset by its own radius, which places the four corner dots just inside the
        // outline.
        for (cx in listOf(2f * d + dot, w - 2f * d - dot)) for (cy in listOf(2f * d + dot, h - 2f * d - dot))
            c.drawCircle(cx, cy, dot, paint)
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                edges = 0
                // The checks are independent, so a corner touch sets two flags; at x=10, y=10 with
                // a 76px band, edges becomes LEFT|TOP = 5.
                if (e.x < zone) edges = edges or LEFT
                if (e.x > width - zone) edges = edges or RIGHT
                if (e.y < zone) edges = edges or TOP
                if (e.y > height - zone) edges = edges or BOTTOM
                // Screen coordinates keep the baseline fixed even if the overlay's own bounds
                // change while the drag resizes it.
                downX = e.rawX; downY = e.rawY
                // Stops ancestor views from intercepting the rest of the drag; a down outside
                // every band starts no drag.
                if (edges != 0) { parent?.requestDisallowInterceptTouchEvent(true); onStart?.invoke(edges) }
            }
            MotionEvent.ACTION_MOVE -> if (edges != 0) onMove?.invoke(edges, e.rawX - downX, e.rawY - downY)
            // With edges cleared, stray moves are ignored until the next down picks new edges.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> edges = 0
        }
        // Consuming every event, including the down, keeps the whole gesture coming to this view.
        return true
    }

    companion object {
        /**
         * Powers of two, so several edges combine with or into one Int.
         */
        const val LEFT = 1; const val RIGHT = 2; const val TOP = 4; const val BOTTOM = 8
    }
}
