package com.valrazo.keyboard.theme

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.max

/**
 * Draws a center-crop "cover" image clipped to rounded corners — like CSS
 * `object-fit: cover`, so it fills the area edge-to-edge without distorting
 * or letterboxing.
 */
class CoverDrawable(
    private val bmp: Bitmap,
    dimPercent: Int,
    private val radius: Float
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    /**
     * Capped at 90 so the overlay never fully blacks out the image.
     */
    private val dim = dimPercent.coerceIn(0, 90)
    /**
     * Only alpha is set, so the overlay is black: 50% gives 50 * 255 / 100 = 127 (0x7F000000), and
     * 90% gives 229.
     */
    private val dimPaint = Paint().apply { color = (dim * 255 / 100) shl 24 }  // black at given %
    private val rect = RectF()

    init { paint.shader = shader }

    override fun onBoundsChange(b: Rect) {
        // Zero-size bounds would give a zero scale, so the previous matrix and rect are kept.
        if (b.width() <= 0 || b.height() <= 0) return
        // scale = MAX(view / bitmap) so the image FILLS and overflows (center-crop)
        val scale = max(b.width().toFloat() / bmp.width, b.height().toFloat() / bmp.height)
        // Example: a 100x50 bitmap in 200x200 bounds gives scale max(2, 4) = 4, a 400x200 image,
        // so dx = left - 100 and dy = top.
        val dx = b.left + (b.width() - bmp.width * scale) / 2f
        val dy = b.top + (b.height() - bmp.height * scale) / 2f
        val m = Matrix().apply { setScale(scale, scale); postTranslate(dx, dy) }
        shader.setLocalMatrix(m)
        rect.set(b)
    }

    override fun draw(c: Canvas) {
        c.drawRoundRect(rect, radius, radius, paint)
        if (dim > 0) c.drawRoundRect(rect, radius, radius, dimPaint)   // legibility overlay
    }

    /**
     * Only the image paint takes the alpha, so the dim overlay keeps its own strength.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
