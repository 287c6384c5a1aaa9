/*
 * Draws a keyboard from rows of weighted keys and turns multi-touch input into Listener callbacks.
 * setRows and onSizeChanged feed buildCells, which turns key weights into one cell rect per key
 * plus row boundaries. Touches are routed by pointer id into down, move and up. down locates a
 * key, starts feedback and effects, and posts long-press or delete-repeat runnables on the
 * main-looper handler. move can switch a pointer into a glide, an alternates selection or a space
 * swipe. up cancels the runnables and reports a character, an action or a glide path. onDraw reads
 * the pointer, effect and trail state every frame and keeps requesting frames while effects or
 * trail points remain.
 */
package com.valrazo.keyboard.ime

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.SparseArray
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator

import com.valrazo.keyboard.engine.GlideDecoder
import com.valrazo.keyboard.theme.KeyboardTheme
import com.valrazo.keyboard.ui.Icon
import com.valrazo.keyboard.ui.Icons

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Fully custom-drawn keyboard view. Multi-touch with pointer ids; key popups,
 * long-press alternates and the gesture trail are all rendered on this single view.
 */
class KeyboardView(context: Context) : View(context) {

    /**
     * Callbacks fired from touch handling. onDelete gets 0 on the initial press and then the
     * running repeat count. onSpaceSwipe gets a signed number of 11dp steps, positive to the
     * right. onGlide has an empty default, so implementers may skip it.
     */
    interface Listener {
        fun onChar(text: String)
        fun onDelete(repeatCount: Int)
        fun onAction(type: KeyType)
        fun onSpaceSwipe(steps: Int)
        fun onSpaceLongPress()
        fun onGlide(path: GlideDecoder.Path) {}
    }

    var listener: Listener? = null
    /**
     * Each change redraws the view; colors are read from the theme on every frame, not cached.
     */
    var theme: KeyboardTheme = KeyboardTheme.ALL[0]
        set(value) { field = value; invalidate() }

    /** Icon shown on the enter key. */
    var enterIcon: Icon = Icon.RETURN
        set(value) { field = value; invalidate() }
    /**
     * Gates both the bubble drawn over a held character key and the start of popAnim in down.
     */
    var popupEnabled = true
    var hapticEnabled = true
    var soundEnabled = false
    /**
     * Passed unchanged to the sound player together with soundType and the key type on each press.
     */
    var soundVolume = 60
    /** The buffer is prepared in [prepareSound]. */
    var soundType = 0

    /**
     * Prepared through prepareSound, played in feedback and released in onDetachedFromWindow.
     */
    private val sounds = KeySounds(context)
    var animMask = 4                // bitmask of enabled animation styles (bit n = style n)

    /** Key corner radius %, -1 = automatic. */
    var keyRoundness = -1
    var keyTypeface: Typeface = Typeface.DEFAULT
    var animIntensity = 0.7f        // scales effect strength
    /**
     * Divides every fxDuration, so 2 halves each effect's lifetime and 0.5 doubles it.
     */
    var animSpeed = 1f
    var keyStyle = 0
        set(value) { field = value; invalidate() }
    var bgEffect = 0                // background effect style, 0 = off
        set(value) { field = value; invalidate() }
    var bgEffectDensity = 0.6f
    var bgEffectSpeed = 1f
    var bgEffectColor = 0
    var glideEnabled = true
    var glideStyle = 0              // 0 Classic, 1 Rainbow, 2 Neon, 3 Sparkle, 4 Ripple, 5 Comet, 6 Galaxy
    /**
     * Any value other than 0 or 1 is used directly as an RGB color; trailColor forces its alpha
     * byte to opaque before applying the fade alpha.
     */
    var glideColorMode = 0          // 0 Theme accent, 1 Rainbow, else fixed color
    var glideTrail = true
    var glideWidthDp = 6f
    var glideFadeMs = 650f          // how long a trail point takes to fade
    /** 0 off, 1 shift, else caps lock. */
    var shift = 0
        set(value) { if (field != value) { field = value; invalidate() } }
    var animColorMode = 0           // 0 = theme accent, 1 = rainbow, else fixed color
    /**
     * Requests a new layout because getKeyH, and with it the preferred height, scale by this
     * percentage.
     */
    var heightPercent = 100         // keyboard height, %
        set(value) { field = value; requestLayout() }

    /**
     * rows and cells are parallel: cells[ri][ci] is the rect for rows[ri][ci]. cells stays empty
     * until the view has a width.
     */
    private var rows: List<List<Key>> = emptyList()
    private var cells: List<List<RectF>> = emptyList()   // per-row cell rects
    /**
     * Runs the per-pointer long-press and delete-repeat runnables; both setRows and detach clear
     * it completely.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val density = resources.displayMetrics.density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val fm = Paint.FontMetrics()

    // ---- touch tracking ----
    private class Ptr(val id: Int) {
        var row = 0
        var col = 0
        var key: Key? = null
        var downX = 0f
        var downY = 0f
        // Set once a long press has been handled (alternates shown or space long press), so up
        // does not also commit the base key.
        var longDone = false
        var repeats = 0
        var longRunnable: Runnable? = null
        var repeatRunnable: Runnable? = null
        // glide tracking
        var glide = false
        var gx = FloatArray(128)
        var gy = FloatArray(128)
        var gn = 0
        // alternates popup
        var alts: List<String> = emptyList()
        // -1 means no alternates popup. Otherwise it is the index into alts under the finger, and
        // it takes priority over every other move handling.
        var altSel = -1
        var altLeft = 0f
        var altCw = 0f
        // space: swipe vs. long press
        var spaceMode = false
        // x at which the last whole space-swipe step was counted; movement past it accumulates
        // toward the next step.
        var lastRef = 0f
    }
    /**
     * Keyed by MotionEvent pointer id, so several fingers can hold different keys at once.
     */
    private val ptrs = SparseArray<Ptr>()

    // fade of the released key
    private var lastReleased: Key? = null
    /**
     * Runs from 1 to 0 over 140ms after each release; onDraw blends it over lastReleased.
     */
    private var fade = 0f
    private val fadeAnim = ValueAnimator.ofFloat(1f, 0f).apply {
        duration = 140
        addUpdateListener { fade = it.animatedValue as Float; invalidate() }
    }

    // key popup fly-in
    private var popScale = 1f
    /**
     * One animator shared by all pointers: each character press restarts it, growing the bubble
     * from 70% to full size.
     */
    private val popAnim = ValueAnimator.ofFloat(0.7f, 1f).apply {
        duration = 90
        interpolator = DecelerateInterpolator()
        addUpdateListener { popScale = it.animatedValue as Float; invalidate() }
    }

    /** A running key animation. */
    private class Fx(
        val row: Int, val col: Int, val x: Float, val y: Float,
        val start: Long, val color: Int, val style: Int
    )
    /**
     * Holds at most 70 entries (addFx drops the oldest). onDraw prunes entries once 1.5 lifetimes
     * have passed.
     */
    private val fx = ArrayList<Fx>()
    /**
     * Incremented on each press so rainbow mode gives every press a new hue.
     */
    private var fxCounter = 0
    /**
     * Paths reused on every frame so star, heart and clip drawing allocate nothing.
     */
    private val starPath = Path()
    private val heartPath = Path()
    private val clipPath = Path()

    /**
     * Nothing is prepared while soundEnabled is false, so call this after enabling sound or
     * changing soundType.
     */
    fun prepareSound() {
        if (soundEnabled) sounds.prepare(soundType)
    }

    // shared output of transformFor() — allocated once, no per-frame garbage
    private val fxRect = RectF()
    /**
     * Written by transformFor and read right after it in onDraw, so no other code may call
     * transformFor between those two steps.
     */
    private val xf = FloatArray(4)   // sx, sy, ty, rotDeg

    // ---- gesture trail ----
    private class Tp(val x: Float, val y: Float, val t: Long, val brk: Boolean)
    private val trail = ArrayList<Tp>()
    private val glowRect = RectF()

    // ============================ sizing ============================

    private fun getKeyH(): Float {
        val land = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        return dp(if (land) 42f else 52f) * heightPercent / 100f
    }

    private fun getPadTop() = dp(4f)
    private fun getPadBottom() = dp(6f)

    /**
     * Every row has the same height; the index is accepted but not used.
     */
    private fun rowH(ri: Int): Float = getKeyH()

    /**
     * Example: 4 rows, density 2, portrait at 100%: (4+6)dp × 2 = 20px of padding plus 4 × 104px =
     * 436px.
     */
    fun getPreferredHeight(): Int {
        var h = getPadTop() + getPadBottom()
        for (ri in rows.indices) h += rowH(ri)
        return h.toInt()
    }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec)
        // The height spec is ignored; the view always asks for its own row-based height and takes
        // whatever width it is offered.
        setMeasuredDimension(w, getPreferredHeight())
    }

    /**
     * Cells depend on width, so they are rebuilt after every resize.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = buildCells()

    fun setRows(r: List<List<Key>>) {
        rows = r
        // Pointer state holds row and column indices into the old rows, so it is discarded
        // together with its pending long-press and repeat runnables (the only ones on handler),
        // running effects and the trail.
        handler.removeCallbacksAndMessages(null)
        ptrs.clear()
        fx.clear()
        trail.clear()
        buildCells()
        requestLayout()
        invalidate()
    }

    /**
     * Splits each row's width minus 3dp side margins in proportion to key weights. Example: width
     * 1080, density 3: avail is 1062, and weights 1,1,2 give 265.5, 265.5 and 531px. tops has one
     * extra entry holding the bottom of the last row.
     */
    private fun buildCells() {
        if (width == 0 || rows.isEmpty()) { cells = emptyList(); return }
        val margin = dp(3f)
        var y = getPadTop()
        val tops = FloatArray(rows.size + 1)
        for (ri in rows.indices) { tops[ri] = y; y += rowH(ri) }
        tops[rows.size] = y
        rowTops = tops
        cells = rows.mapIndexed { ri, row ->
            val total = row.sumOf { it.weight.toDouble() }.toFloat()
            var x = margin
            val avail = width - margin * 2
            row.map { k ->
                val w = avail * k.weight / total
                val r = RectF(x, tops[ri], x + w, tops[ri + 1])
                x += w
                r
            }
        }
    }

    /**
     * Row boundaries from buildCells; locate uses them to pick a row from y.
     */
    private var rowTops = FloatArray(0)

    // =============================== draw ===============================

    override fun onDraw(c: Canvas) {
        // Draws in layers: background effect, then each key (transform, fill, effect overlay,
        // label), then global particles, the glide trail, and finally popups above everything.
        if (cells.isEmpty()) return
        val t = theme
        val gap = dp(3f)
        val vgap = dp(4.5f)
        // Uses the same uptime clock as Fx.start and Tp.t, so all ages are computed from a single
        // timestamp per frame.
        val now = SystemClock.uptimeMillis()
        // drop expired animations
        fx.removeAll { now - it.start > fxDuration(it.style) * 1.5f }
        pruneTrail(now)
        if (bgEffect != 0)
            BgEffects.draw(c, paint, width.toFloat(), height.toFloat(), now, bgEffect, bgEffectColor,
                t.accent, bgEffectDensity, bgEffectSpeed, density)

        // Keys held by pointers that are not gliding; a gliding finger shows no pressed key.
        val pressed = HashSet<Key>()
        for (i in 0 until ptrs.size()) {
            val p = ptrs.valueAt(i)
            if (!p.glide)
                p.key?.let { pressed.add(it) }
        }

        for (ri in rows.indices) {
            for (ci in rows[ri].indices) {
                val k = rows[ri][ci]
                if (k.type == KeyType.SPACER) continue
                // The key body is inset 3dp on each side and 2.7dp (0.6 × 4.5dp) top and bottom,
                // leaving visible gaps between cells.
                val cell = cells[ri][ci]
                val kh = rowH(ri)
                rect.set(cell.left + gap, cell.top + vgap * 0.6f,
                    cell.right - gap, cell.bottom - vgap * 0.6f)

                // --- key animation transform ---
                val tr = fx.isNotEmpty() && transformFor(ri, ci, now)
                // The canvas is translated, then scaled and rotated about the key center. The
                // matching restore follows the label, so overlays and text move with the key.
                if (tr) {
                    c.save()
                    c.translate(0f, xf[2])
                    c.scale(xf[0], xf[1], rect.centerX(), rect.centerY())
                    if (xf[3] != 0f) c.rotate(xf[3], rect.centerX(), rect.centerY())
                }

                // A character key counts as a function key only in the bottom row and only when
                // its first label char is not a letter or digit. label[0] requires a non-empty
                // label.
                val isFunc = when (k.type) {
                    KeyType.CHAR -> ri == rows.size - 1 && !k.label[0].isLetterOrDigit()
                    KeyType.SPACE -> false
                    else -> true
                }
                val isCapsOn = k.type == KeyType.SHIFT && shift > 0
                var fill = when {
                    k.type == KeyType.ENTER -> t.accent
                    isCapsOn -> t.key
                    isFunc -> t.func
                    else -> t.key
                }

                // pressed / fade overlay
                val isEnterKey = k.type == KeyType.ENTER
                // A held Enter key turns 20% toward white; other keys switch fully to keyPressed.
                if (k in pressed) {
                    fill = if (isEnterKey) blend(t.accent, 0xFFFFFFFF.toInt(), 0.20f)
                           else t.keyPressed
                } else if (k === lastReleased && fade > 0f) {
                    // Enter fades toward white, and more subtly
                    val overlay = if (isEnterKey) 0xFFFFFFFF.toInt() else t.keyPressed
                    // Example: fade 0.5 gives Enter a 10% white overlay and other keys a 50%
                    // keyPressed overlay.
                    val amt = if (isEnterKey) fade * 0.2f else fade
                    fill = blend(fill, overlay, amt)
                }

                val isSpecial = k.type == KeyType.ENTER || k.type == KeyType.SYMBOLS
                    || k.type == KeyType.ABC
                // Example with a 40px key: automatic mode gives 9dp, or 20px for Enter, Symbols
                // and ABC. keyRoundness 25 gives 20 × 0.25 = 5px, while those special keys get 20
                // × √0.25 = 10px, so they stay rounder.
                val rr = if (keyRoundness < 0) {
                    if (isSpecial) rect.height() / 2f else dp(9f)
                } else {
                    // round, incl. the special keys
                    val rt = keyRoundness / 100f
                    if (isSpecial) rect.height() / 2f * sqrt(rt) else rect.height() / 2f * rt
                }
                // Receives the pressed flag separately from the fill, so the key-style renderer
                // can add its own pressed treatment.
                KeyCaps.draw(c, paint, rect, rr, fill, keyStyle, t.accent, t.text,
                    k in pressed, k.type == KeyType.ENTER, density)

                // key animation overlays
                if (fx.isNotEmpty()) drawFxOverlay(c, ri, ci, now, rr)

                val cx = rect.centerX()
                val cy = rect.centerY()
                val fg = if (k.type == KeyType.ENTER) t.accentText else t.text
                when (k.type) {
                    KeyType.SPACE -> { /* drawn empty */ }
                    KeyType.CHAR -> {
                        // Only single-letter labels are uppercased under shift; multi-char labels
                        // and symbols are drawn as given.
                        val label = if (shift > 0 && k.label.length == 1 && k.label[0].isLetter())
                            k.label.uppercase() else k.label
                        // Function-style characters use larger text, 0.50 instead of 0.42 of the
                        // row height.
                        val ts = if (isFunc) kh * 0.50f else kh * 0.42f
                        text(c, label, cx, cy, ts, fg, bold = false)
                        if (k.hint.isNotEmpty()) hint(c, k.hint, rect, t.hint)
                    }
                    KeyType.SHIFT -> {
                        // icon reflects the state: off / on / caps lock
                        val sic = when (shift) { 0 -> Icon.SHIFT; 1 -> Icon.SHIFT_ON; else -> Icon.CAPS }
                        Icons.draw(c, sic, cx, cy, kh * 0.40f, fg, paint)
                    }
                    KeyType.DELETE -> Icons.draw(c, Icon.DELETE, cx, cy, kh * 0.46f, fg, paint)
                    KeyType.EMOJI -> Icons.draw(c, Icon.EMOJI, cx, cy, kh * 0.44f, fg, paint)
                    KeyType.ENTER -> Icons.draw(c, enterIcon, cx, cy, kh * 0.46f, fg, paint)
                    else -> text(c, k.label, cx, cy, kh * 0.30f, fg, bold = false)
                }
                if (tr) c.restore()
            }
        }

        // --- effects over everything: aura + particles outside the transform ---
        if (fx.isNotEmpty()) drawFxGlobal(c, now)
        // gesture trail persists after lift (fades), even when popups are off
        if (trail.isNotEmpty() && glideTrail) drawTrail(c, now)

        // --- popups + alternates drawn on top of everything ---
        for (i in 0 until ptrs.size()) {
            // Only character keys get popups. An open alternates list wins over the bubble, and
            // the bubble is hidden once a long press or glide has taken over.
            val p = ptrs.valueAt(i)
            val k = p.key ?: continue
            if (k.type != KeyType.CHAR) continue
            // The row and column indices stay valid because setRows discards every pointer when
            // the rows change.
            val cell = cells[p.row][p.col]
            when {
                p.altSel >= 0 -> drawAlts(c, p, cell)
                popupEnabled && !p.longDone && !p.glide -> drawBubble(c, k, cell)
            }
        }

        // keep the animation loop alive only while there is something to animate
        if (fx.isNotEmpty() || trail.isNotEmpty())
            // Requests the next frame right away while effects or trail points remain. A
            // background effect alone redraws about every 33ms, roughly 30 frames per second.
            postInvalidateOnAnimation()
        else if (bgEffect != 0)
            postInvalidateDelayed(33)
    }

    private fun trailAdd(x: Float, y: Float, brk: Boolean) {
        // Drops the oldest point once the list exceeds 500, so it never holds more than 501.
        if (trail.size > 500) trail.removeAt(0)
        trail.add(Tp(x, y, SystemClock.uptimeMillis(), brk))
    }

    private fun pruneTrail(now: Long) {
        // Points arrive in time order, so only the head needs checking. The extra 60ms past
        // glideFadeMs keeps fully faded points briefly, so the last visible segment keeps its
        // older endpoint.
        val life = glideFadeMs + 60f
        while (trail.isNotEmpty() && now - trail[0].t > life) trail.removeAt(0)
    }

    /**
     * Rainbow hue is (i × 5 + now / 5) mod 360: hue steps 5° between points and drifts 200° per
     * second.
     */
    private fun trailColor(i: Int, now: Long, a: Float, rainbowOnly: Boolean): Int {
        val base = when {
            rainbowOnly || glideColorMode == 1 ->
                Color.HSVToColor(floatArrayOf((i * 5f + now / 5f) % 360f, 0.75f, 1f))
            glideColorMode == 0 -> theme.accent
            else -> glideColorMode
        }
        return withAlpha(0xFF000000.toInt() or base, a)
    }

    /** trail: tracked gesture points drawn as fading segments. */
    private fun drawTrail(c: Canvas, now: Long) {
        // Each segment runs from point i-1 to point i, and its alpha depends on the age of the
        // newer point. Example: glideFadeMs 650 and age 325ms give a = 0.5, so a Classic segment
        // is 0.65 × base wide at 46% alpha.
        val n = trail.size
        if (n < 2) return
        val base = dp(glideWidthDp)
        paint.shader = null
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        for (i in 1 until n) {
            val cur = trail[i]
            val prev = trail[i - 1]
            val a = (1f - (now - cur.t) / glideFadeMs).coerceIn(0f, 1f)
            if (a <= 0f) continue
            // No line is drawn into a stroke-start point, but point decorations such as stars,
            // ripples and dots are still drawn there.
            val seg = !cur.brk
            // Stable per index, so decorations do not jump between frames. Example: i = 3 gives
            // 23757 mod 100 = 57, so j = 0.57.
            val j = (i * 7919 % 100) / 100f    // per-segment jitter 0..1
            when (glideStyle) {
                0, 1 -> if (seg) {               // Classic / Rainbow
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = base * (0.3f + 0.7f * a)
                    paint.color = trailColor(i, now, a * 0.92f, glideStyle == 1)
                    c.drawLine(prev.x, prev.y, cur.x, cur.y, paint)
                }
                2 -> if (seg) {                  // Neon
                    paint.style = Paint.Style.STROKE
                    val col = trailColor(i, now, 1f, false)
                    // Three passes per segment, from wide and faint to a narrow, lightened core,
                    // give the glow.
                    val layers = floatArrayOf(2.8f, 1.7f, 0.9f)
                    val alphas = floatArrayOf(0.16f, 0.34f, 1f)
                    for (l in layers.indices) {
                        paint.strokeWidth = base * layers[l] * (0.35f + 0.65f * a)
                        paint.color = if (l == layers.size - 1)
                            withAlpha(KeyCaps.lighten(col, 0.65f), a)
                        else withAlpha(col, alphas[l] * a)
                        c.drawLine(prev.x, prev.y, cur.x, cur.y, paint)
                    }
                }
                3 -> {                           // Sparkle
                    if (seg) {
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = base * 0.30f * (0.3f + 0.7f * a)
                        paint.color = trailColor(i, now, a * 0.8f, false)
                        c.drawLine(prev.x, prev.y, cur.x, cur.y, paint)
                    }
                    // Stars are placed on every third point and twinkle on a sine of time plus
                    // index.
                    if (i % 3 == 0) {
                        val tw = 0.5f + 0.5f * sin(now / 90.0 + i).toFloat()
                        paint.style = Paint.Style.FILL
                        paint.color = trailColor(i, now, (0.45f + 0.55f * tw) * a, false)
                        star(c, cur.x + (j - 0.5f) * base * 2.2f,
                            cur.y + ((i * 31 % 100) / 100f - 0.5f) * base * 2.2f,
                            base * (0.5f + 0.6f * j) * a + dp(1f), now / 6f + i * 20f)
                    }
                }
                4 -> {                           // Ripple
                    if (i % 2 == 0) {
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = dp(1.5f)
                        paint.color = trailColor(i, now, a * 0.9f, false)
                        val r = base * (0.45f + 0.7f * j) * (0.4f + 0.6f * a)
                        c.drawCircle(cur.x + (j - 0.5f) * base,
                            cur.y - (1f - a) * dp(10f), r, paint)
                    }
                }
                5 -> {                           // Comet
                    if (seg) {
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = base * 1.5f * a * a + dp(0.5f)
                        paint.color = trailColor(i, now, a * 0.95f, false)
                        c.drawLine(prev.x, prev.y, cur.x, cur.y, paint)
                    }
                }
                else -> {                        // Galaxy
                    if (i % 2 == 0) {
                        paint.style = Paint.Style.FILL
                        paint.color = trailColor(i, now, a, false)
                        c.drawCircle(cur.x, cur.y, base * 0.5f * (0.35f + 0.65f * a), paint)
                    }
                }
            }
        }
        // bright head while drawing (shortly after every new point)
        val head = trail[n - 1]
        val age = now - head.t
        // The Comet head glow shows only while the newest point is under 140ms old, so it
        // disappears soon after the finger stops or lifts.
        if (glideStyle == 5 && age < 140) {
            val core = trailColor(n, now, 1f, false)
            val r = base * 3.2f
            paint.style = Paint.Style.FILL
            paint.shader = RadialGradient(head.x, head.y, r,
                intArrayOf(withAlpha(0xFFFFFFFF.toInt(), 0.95f), withAlpha(core, 0.55f),
                    0), floatArrayOf(0f, 0.4f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(head.x, head.y, r, paint)
            paint.shader = null
        }
        // The paint is shared by all drawing, so the style is reset to FILL for the steps that
        // follow.
        paint.style = Paint.Style.FILL
    }

    /**
     * Ten vertices, 36° apart, alternating between radius r and 0.45r, starting at the top (-90°)
     * and turned by rot degrees.
     */
    private fun star(c: Canvas, cx: Float, cy: Float, r: Float, rot: Float) {
        starPath.reset()
        for (i in 0 until 10) {
            val rr = if (i % 2 == 0) r else r * 0.45f
            val ang = Math.toRadians(-90.0 + i * 36.0 + rot)
            val x = cx + cos(ang).toFloat() * rr
            val y = cy + sin(ang).toFloat() * rr
            if (i == 0) starPath.moveTo(x, y) else starPath.lineTo(x, y)
        }
        starPath.close()
        c.drawPath(starPath, paint)
    }

    /** Lifetime of an animation style in ms, scaled by [animSpeed]. */
    internal fun fxDuration(style: Int): Float {
        val d = when (style) {
            2 -> 460f; 3 -> 380f; 4 -> 520f; 5, 10 -> 520f; 6 -> 560f
            19 -> 720f; 17 -> 850f; 18 -> 800f; 13 -> 260f; 7 -> 380f
            1 -> 420f; 14 -> 480f; 20 -> 1100f; 16 -> 620f; 15 -> 560f
            8 -> 560f; 11 -> 900f; 12 -> 900f; else -> 360f
        }
        return d / animSpeed
    }

    private fun addPoint(p: Ptr, x: Float, y: Float) {
        // Skips a point within 0.5px of the previous one on both axes, so a resting finger adds
        // nothing.
        if (p.gn > 0 && abs(p.gx[p.gn - 1] - x) < 0.5f && abs(p.gy[p.gn - 1] - y) < 0.5f) return
        // Capacity doubles from 128 through 256, 512 and 1024 to 2048. The copy is allowed only
        // while gn is below 1200, so a path stops growing at 2048 points.
        if (p.gn >= p.gx.size) {
            if (p.gn >= 1200) return
            p.gx = p.gx.copyOf(p.gn * 2); p.gy = p.gy.copyOf(p.gn * 2)
        }
        p.gx[p.gn] = x; p.gy[p.gn] = y; p.gn++
    }

    private fun addFx(ri: Int, ci: Int, cx: Float, cy: Float) {
        // Each press adds one Fx per enabled style, all sharing one color and start time.
        if (animMask == 0) return
        val color = accColor(fxCounter++)
        val now = SystemClock.uptimeMillis()
        // Only bits 1 to 20 are read, so bit 0 has no effect. Example: animMask 4 enables only
        // style 2, and (1 shl 2) or (1 shl 6) adds two entries per press.
        for (s in 1..20) {
            if (animMask and (1 shl s) == 0) continue
            if (fx.size >= 70) fx.removeAt(0)
            fx.add(Fx(ri, ci, cx, cy, now, color, s))
        }
    }

    /** Color source for animations (theme / rainbow / fixed). */
    private fun accColor(i: Int): Int = when (animColorMode) {
        0 -> theme.accent
        1 -> Color.HSVToColor(floatArrayOf(((i * 47) % 360).toFloat(), 0.7f, 1f))
        else -> animColorMode
    }

    /**
     * Replaces only the alpha byte after clamping a to 0..1. Example: a = 0.5 gives alpha 127 with
     * RGB unchanged.
     */
    private fun withAlpha(color: Int, a: Float): Int =
        (color and 0x00FFFFFF) or ((a.coerceIn(0f, 1f) * 255).toInt() shl 24)

    /**
     * Key transform for one key at time [now]. Writes the result into the
     * shared [xf] (sx, sy, ty, rot in deg) and reports whether there is any —
     * zero allocations, because it runs for every key on every frame.
     */
    private fun transformFor(ri: Int, ci: Int, now: Long): Boolean {
        // Effects on one key combine multiplicatively. t may run to 1.5 so decaying oscillations
        // finish after the nominal lifetime. Only Ripple (4) changes keys other than the pressed
        // one.
        var sx = 1f; var sy = 1f; var ty = 0f; var rot = 0f
        for (f in fx) {
            val t = (now - f.start) / fxDuration(f.style)
            if (t < 0f || t > 1.5f) continue
            val mine = f.row == ri && f.col == ci
            when (f.style) {
                1 -> if (mine) {                    // Pop
                    // Example: intensity 0.7 at t = 0 gives s = 0.119, so the key first shrinks to
                    // 88.1%, then rebounds as the cosine swings.
                    val s = (animIntensity * 0.17f) * exp(-4.0 * t).toFloat() * cos(9.0 * t).toFloat()
                    sx *= 1f - s; sy *= 1f - s
                }
                5 -> if (mine) {                    // Jelly
                    val s = (animIntensity * 0.20f) * exp(-3.5 * t).toFloat() * cos(11.0 * t).toFloat()
                    sx *= 1f + s; sy *= 1f - s
                }
                14 -> if (mine) {                   // Bounce
                    val s = (animIntensity * 0.22f) * exp(-3.8 * t).toFloat() * cos(12.0 * t).toFloat()
                    sx *= 1f + s; sy *= 1f - s * 0.7f
                }
                15 -> if (mine) {                   // Wobble
                    rot += animIntensity * 13f * exp(-4.0 * t).toFloat() * sin(15.0 * t).toFloat()
                }
                7 -> if (mine && t < 0.6f) {        // Flip (one-off turn)
                    // Scale x follows |cos| over the first 60%: it reaches its 0.12 floor around t
                    // = 0.3, when the key is edge-on, then opens back to 1.
                    sx *= max(0.12f, abs(cos(PI * t / 0.6)).toFloat())
                }
                13 -> if (mine && t < 1f) {         // Sink + shrink
                    val s = sin(PI * t).toFloat()
                    ty += dp(3.5f) * animIntensity * s
                    sx *= 1f - 0.05f * animIntensity * s; sy *= 1f - 0.05f * animIntensity * s
                }
                9 -> if (mine && t < 1f) {          // Bubble up
                    ty -= dp(8f) * animIntensity * sin(PI * t).toFloat()
                }
                4 -> {                              // Ripple wave: neighbors react
                    // Skips effects whose stored cell no longer exists in the current layout.
                    if (f.row >= cells.size || f.col >= cells[f.row].size) continue
                    val c2 = cells[f.row][f.col]; val cell = cells[ri][ci]
                    val dist = hypot(cell.centerX() - c2.centerX(), cell.centerY() - c2.centerY())
                    val maxD = dp(150f)
                    if (dist < 1f) {
                        val s = (animIntensity * 0.14f) * exp(-5.0 * t).toFloat() * cos(9.0 * t).toFloat()
                        sx *= 1f - s; sy *= 1f - s
                    } else if (dist < maxD) {
                        // The wave reaches a key after a delay proportional to its distance and
                        // lasts half a lifetime. Example: dist = 75dp gives a 0.175 delay and, at
                        // intensity 0.7, peak growth 0.7 × 0.16 × 0.5 = 5.6%.
                        val tt = (t - (dist / maxD) * 0.35f) / 0.5f
                        if (tt in 0f..1f) {
                            val s = (animIntensity * 0.16f) * sin(PI * tt).toFloat() * (1f - dist / maxD)
                            sx *= 1f + s; sy *= 1f + s
                        }
                    }
                }
            }
        }
        // Clamped to 0.05..1.4 horizontally, so Flip can nearly vanish, and 0.6..1.4 vertically.
        // The return value tests the unclamped values.
        xf[0] = sx.coerceIn(0.05f, 1.4f); xf[1] = sy.coerceIn(0.6f, 1.4f)
        xf[2] = ty; xf[3] = rot
        return sx != 1f || sy != 1f || ty != 0f || rot != 0f
    }

    /** Overlays drawn on the pressed key. */
    private fun drawFxOverlay(c: Canvas, ri: Int, ci: Int, now: Long, rr: Float) {
        for (f in fx) {
            if (f.row != ri || f.col != ci) continue
            val t = ((now - f.start) / fxDuration(f.style)).coerceIn(0f, 1f)
            if (t >= 1f) continue
            when (f.style) {
                2 -> {                                  // Fill: key whooshes with accent
                    val big = hypot(rect.width(), rect.height())
                    // Ease-out radius grows from the touch point to the key diagonal, clipped to
                    // the rounded key so the fill never leaks outside.
                    val r = big * (1f - (1f - t) * (1f - t))
                    clipPath.reset(); clipPath.addRoundRect(rect, rr, rr, Path.Direction.CW)
                    c.save(); c.clipPath(clipPath)
                    paint.style = Paint.Style.FILL
                    paint.color = withAlpha(f.color, (0.25f + 0.55f * animIntensity) * (1f - t))
                    c.drawCircle(f.x, f.y, r, paint)
                    c.restore()
                }
                10 -> {                                 // Glow border: key edge pulses
                    // Oscillates between 0.3 and 1 so the border visibly throbs while fading out.
                    val pulse = 0.65f + 0.35f * cos(t * 14f).toFloat()
                    for (l in 0..2) {
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = dp(1.6f + l * 2.2f)
                        paint.color = withAlpha(f.color,
                            (0.4f + 0.6f * animIntensity) * (1f - t) * pulse * (0.9f - l * 0.28f))
                        c.drawRoundRect(rect, rr, rr, paint)
                    }
                    paint.style = Paint.Style.FILL
                }
                3 -> {                                  // Frame: border expanding outward
                    val a = (1f - t) * (1f - t)
                    paint.style = Paint.Style.FILL
                    paint.color = withAlpha(f.color, (0.20f + 0.6f * animIntensity) * a)
                    c.drawRoundRect(rect, rr, rr, paint)
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = dp(2.2f)
                    paint.color = withAlpha(f.color, (0.4f + 0.5f * animIntensity) * (1f - t))
                    // The outer frame moves out by up to 4dp, and its corner radius grows by the
                    // same amount to stay concentric.
                    val e = dp(4f) * t
                    fxRect.set(rect.left - e, rect.top - e, rect.right + e, rect.bottom + e)
                    c.drawRoundRect(fxRect, rr + e, rr + e, paint)
                    paint.style = Paint.Style.FILL
                }
            }
        }
    }

    /** Aura + particles drawn over everything (visible beyond the key). */
    private fun drawFxGlobal(c: Canvas, now: Long) {
        // Drawn after every key and outside any key transform, so particles can spread across
        // neighboring keys and the gaps.
        for (f in fx) {
            val t = ((now - f.start) / fxDuration(f.style)).coerceIn(0f, 1f)
            if (t >= 1f) continue
            val e = 1f - (1f - t) * (1f - t)            // easeOutQuad
            when (f.style) {
                6 -> {                                   // Burst: circle of sparks
                    paint.style = Paint.Style.FILL
                    paint.color = withAlpha(f.color, 1f - t)
                    // The seed from the start time rotates the spark ring differently on each
                    // press.
                    val n = 10; val seed = f.start % 40
                    for (i in 0 until n) {
                        val ang = Math.toRadians(i * 360.0 / n + seed)
                        val rad = if (i % 2 == 0) 1f else 0.65f
                        val dist = dp(10f) + dp(30f) * (0.6f + animIntensity) * e * rad
                        val px = f.x + cos(ang).toFloat() * dist
                        val py = f.y + sin(ang).toFloat() * dist
                        c.drawCircle(px, py, dp(0.6f) + dp(2.8f) * (1f - t), paint)
                    }
                }
                18 -> {                                  // Starburst: diamond sparks
                    paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND
                    paint.strokeWidth = dp(0.6f) + dp(2f) * (1f - t)
                    val n = 12; val seed = f.start % 29
                    for (i in 0 until n) {
                        val ang = Math.toRadians(i * 360.0 / n + seed)
                        val cs = cos(ang).toFloat(); val sn = sin(ang).toFloat()
                        val r1 = dp(8f) + dp(44f) * (0.7f + animIntensity) * e
                        val r0 = r1 - dp(12f) * (1f - t)
                        // In theme-color mode each spark gets its own hue, 30° apart, rather than
                        // the single accent color.
                        paint.color = withAlpha(if (animColorMode == 0)
                            Color.HSVToColor(floatArrayOf((i * 30f + seed * 7) % 360f, 0.6f, 1f))
                        else f.color, 1f - t)
                        c.drawLine(f.x + cs * r0, f.y + sn * r0, f.x + cs * r1, f.y + sn * r1, paint)
                    }
                    paint.style = Paint.Style.FILL
                }
                19 -> {                                  // Disperse: glow expanding from center
                    val r = dp(34f + 36f * animIntensity) * (0.6f + 0.6f * e)
                    val shader = RadialGradient(f.x, f.y, r, intArrayOf(
                        withAlpha(f.color, 0.75f * (1f - t)),
                        withAlpha(f.color, 0.25f * (1f - t)), 0),
                        floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
                    paint.style = Paint.Style.FILL; paint.shader = shader
                    c.drawCircle(f.x, f.y, r, paint); paint.shader = null
                }
                17 -> {                                  // Ring: three waves
                    paint.style = Paint.Style.STROKE
                    for (k in 0..2) {
                        val tt = ((t - k * 0.18f) / 0.64f).coerceIn(0f, 1f)
                        if (tt <= 0f || tt >= 1f) continue
                        paint.strokeWidth = dp(0.5f) + dp(2f) * (1f - tt)
                        paint.color = withAlpha(f.color, 0.8f * (1f - tt))
                        c.drawCircle(f.x, f.y, dp(6f) + dp(28f + 30f * animIntensity) * tt, paint)
                    }
                    paint.style = Paint.Style.FILL
                }
                16 -> {                                  // Stars: rotating burst
                    // Seven stars on a widening circle, each spinning up to 180° and shrinking to
                    // 30% size as t reaches 1.
                    val n = 7; val seed = (f.start % 61).toInt()
                    for (i in 0 until n) {
                        val ang = Math.toRadians(i * 360.0 / n + seed * 3)
                        val dist = dp(12f) + dp(34f) * (0.7f + animIntensity) * e
                        val sizeS = dp(4.5f) * (1f - t * 0.7f)
                        paint.style = Paint.Style.FILL; paint.color = withAlpha(f.color, 1f - t)
                        star(c, f.x + cos(ang).toFloat() * dist, f.y + sin(ang).toFloat() * dist, sizeS, t * 180f)
                    }
                }
                20 -> {                                  // Bubbles: rising and bursting
                    val n = 6; val seed = (f.start % 47).toInt()
                    paint.style = Paint.Style.STROKE
                    for (i in 0 until n) {
                        // Each bubble starts 6% of the lifetime after the previous one, so they
                        // rise in a staggered column.
                        val tt = (t * 1.15f - i * 0.06f).coerceIn(0f, 1f)
                        if (tt <= 0f) continue
                        val jx = ((seed * 11 + i * 19) % 100) / 100f - 0.5f
                        val px = f.x + jx * dp(52f) + sin(tt * 7f + i).toFloat() * dp(5f)
                        val py = f.y - dp(8f) - dp(40f + 40f * animIntensity) * tt
                        paint.strokeWidth = dp(1.6f); paint.color = withAlpha(f.color, (1f - tt) * 0.9f)
                        val br = dp(3f + (jx + 0.5f) * 5f) * (0.8f + 0.4f * tt)
                        c.drawCircle(px, py, br, paint)
                    }
                    paint.style = Paint.Style.FILL
                }
                12 -> {                                  // Hearts: rise from the key
                    // In theme-color mode the hearts use a fixed pink instead of the accent.
                    val n = 5; val seed = (f.start % 53).toInt()
                    for (i in 0 until n) {
                        val jx = ((seed * 7 + i * 23) % 100) / 100f - 0.5f
                        val tt = (t * 1.1f - i * 0.07f).coerceIn(0f, 1f)
                        if (tt <= 0f) continue
                        val px = f.x + jx * dp(46f) + sin(tt * 6f + i).toFloat() * dp(6f)
                        val py = f.y - dp(14f) - dp(70f + 40f * animIntensity) * tt
                        val sizeS = dp(6f + (0.5f - jx) * 5f) * (0.7f + 0.5f * animIntensity)
                        paint.style = Paint.Style.FILL
                        paint.color = withAlpha(if (animColorMode == 0) 0xFFFF4D6D.toInt() else f.color, (1f - tt) * 0.95f)
                        heart(c, px, py, sizeS)
                    }
                }
                11 -> {                                  // Confetti: falling pieces
                    val n = 14; val seed = (f.start % 97).toInt()
                    for (i in 0 until n) {
                        val r1 = ((seed * 31 + i * 17) % 100) / 100f
                        val r2 = ((seed * 13 + i * 29) % 100) / 100f
                        val ang = Math.toRadians(-90.0 + (r1 - 0.5) * 140.0)
                        val sp = dp(70f + 90f * r2) * (0.6f + animIntensity)
                        // A downward term growing with t² pulls each piece into a falling arc
                        // after its upward launch.
                        val g = dp(140f) * t * t
                        val px = f.x + cos(ang).toFloat() * sp * t
                        val py = f.y + sin(ang).toFloat() * sp * t + g
                        paint.style = Paint.Style.FILL
                        paint.color = withAlpha(
                            Color.HSVToColor(floatArrayOf((i * 26f + seed * 3) % 360f, 0.75f, 1f)), 1f - t * t)
                        val wid = dp(2.6f); val hei = dp(1.6f)
                        c.save(); c.rotate(r1 * 360f * t * 2f, px, py)
                        fxRect.set(px - wid, py - hei, px + wid, py + hei); c.drawRect(fxRect, paint); c.restore()
                    }
                }
                8 -> {                                   // Shockwave: ring expanding from center
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = dp(0.6f) + dp(2.5f) * (1f - t)
                    paint.color = withAlpha(f.color, (1f - t) * 0.85f)
                    // Radius eases out from 12dp to 82dp at intensity 0 or 162dp at intensity 1.
                    c.drawCircle(f.x, f.y, dp(12f) + dp(70f + 80f * animIntensity) * e, paint)
                    paint.style = Paint.Style.FILL
                }
            }
        }
    }

    /** heart shape centered on (cx,cy), sized by s */
    private fun heart(c: Canvas, cx: Float, cy: Float, s: Float) {
        // Two cubic curves run from the bottom tip to the top notch at cy - 0.35s and back, one
        // per lobe.
        heartPath.reset()
        heartPath.moveTo(cx, cy + s * 0.9f)
        heartPath.cubicTo(cx - s * 1.5f, cy - s * 0.1f, cx - s * 0.8f, cy - s * 1.2f, cx, cy - s * 0.35f)
        heartPath.cubicTo(cx + s * 0.8f, cy - s * 1.2f, cx + s * 1.5f, cy - s * 0.1f, cx, cy + s * 0.9f)
        heartPath.close()
        c.drawPath(heartPath, paint)
    }

    /**
     * The bubble is 1.25× the cell width and min(1.05 key heights, 50dp) tall, rising from just
     * below the cell top and kept 2dp inside the view edges. Scaling about its bottom center makes
     * it grow upward. It overwrites the shared rect, which is safe only because the key loop has
     * finished.
     */
    private fun drawBubble(c: Canvas, k: Key, cell: RectF) {
        val t = theme
        val h = min(getKeyH() * 1.05f, dp(50f))
        val w = cell.width() * 1.25f
        val top = cell.top + dp(3f)
        val left = (cell.centerX() - w / 2f).coerceIn(dp(2f), width - dp(2f) - w)
        rect.set(left, top - h, left + w, top)
        c.save()
        c.scale(popScale, popScale, rect.centerX(), rect.bottom)
        paint.style = Paint.Style.FILL
        paint.color = t.popupBg
        c.drawRoundRect(rect, dp(12f), dp(12f), paint)
        val label = if (shift > 0 && k.label.length == 1 && k.label[0].isLetter())
            k.label.uppercase() else k.label
        text(c, label, rect.centerX(), rect.centerY(), h * 0.55f, t.popupText, false)
        c.restore()
    }

    /**
     * The layout comes from showAlts (altLeft, altCw). Only the cell top is taken from the current
     * cell, and the selected slot gets an accent highlight inset 2dp.
     */
    private fun drawAlts(c: Canvas, p: Ptr, cell: RectF) {
        val t = theme
        val n = p.alts.size
        val cw = p.altCw
        val h = min(getKeyH(), dp(50f))
        val top = cell.top + dp(3f)
        rect.set(p.altLeft, top - h, p.altLeft + n * cw, top)
        paint.style = Paint.Style.FILL
        paint.color = t.popupBg
        c.drawRoundRect(rect, dp(12f), dp(12f), paint)
        for (i in 0 until n) {
            val a = p.alts[i]
            val cx = p.altLeft + i * cw
            if (i == p.altSel) {
                paint.color = t.accent
                rect.set(cx + dp(2f), top - h + dp(2f), cx + cw - dp(2f), top - dp(2f))
                c.drawRoundRect(rect, dp(10f), dp(10f), paint)
            }
            val s = if (shift > 0) a.uppercase() else a
            text(c, s, cx + cw / 2f, top - h / 2f, min(h * 0.5f, cw * 0.8f),
                if (i == p.altSel) t.accentText else t.popupText, false)
        }
    }

    /**
     * Centers text vertically by moving the baseline by half of (ascent + descent). Example:
     * ascent -30 and descent 8 put the baseline at cy + 11.
     */
    private fun text(c: Canvas, s: String, cx: Float, cy: Float, size: Float, color: Int, bold: Boolean) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textSize = size
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = if (bold) Typeface.create(keyTypeface, Typeface.BOLD) else keyTypeface
        paint.getFontMetrics(fm)
        c.drawText(s, cx, cy - (fm.ascent + fm.descent) / 2f, paint)
    }

    /**
     * Draws the hint small in the key's top-right corner, 5dp from the right edge and with its
     * ascent 3dp below the top.
     */
    private fun hint(c: Canvas, s: String, r: RectF, color: Int) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textSize = getKeyH() * 0.24f
        paint.textAlign = Paint.Align.RIGHT
        paint.typeface = keyTypeface
        paint.getFontMetrics(fm)
        c.drawText(s, r.right - dp(5f), r.top + dp(3f) - fm.ascent, paint)
    }

    /**
     * Interpolates each channel, alpha included, separately. Example: 0xFF000000 toward 0xFFFFFFFF
     * at 0.2 gives 51 = 0x33 per color channel, so 0xFF333333.
     */
    private fun blend(a: Int, b: Int, f: Float): Int {
        val ff = f.coerceIn(0f, 1f)
        val aa = a ushr 24; val ar = a shr 16 and 0xFF; val ag = a shr 8 and 0xFF; val ab = a and 0xFF
        val ba = b ushr 24; val br = b shr 16 and 0xFF; val bg = b shr 8 and 0xFF; val bb = b and 0xFF
        fun ch(x: Int, y: Int) = (x + (y - x) * ff).toInt()
        return (ch(aa, ba) shl 24) or (ch(ar, br) shl 16) or (ch(ag, bg) shl 8) or ch(ab, bb)
    }

    // ============================= touch =============================

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Always returns true, so the view receives the whole gesture for every pointer.
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex
                down(e.getPointerId(i), e.getX(i), e.getY(i))
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until e.pointerCount) {
                    val id = e.getPointerId(i)
                    // include batched historical points for smoother glides
                    for (h in 0 until e.historySize)
                        // Historical samples are processed before the current one, so path points
                        // stay in time order.
                        move(id, e.getHistoricalX(i, h), e.getHistoricalY(i, h))
                    move(id, e.getX(i), e.getY(i))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                up(e.getPointerId(e.actionIndex), commit = true)
            }
            MotionEvent.ACTION_CANCEL -> {
                // Walks backwards because up removes entries from ptrs. commit = false releases
                // without emitting characters, actions or glides.
                for (i in ptrs.size() - 1 downTo 0) up(ptrs.keyAt(i), commit = false)
            }
        }
        return true
    }

    /**
     * The row is picked from y alone: a y past the last boundary falls into the last row, and a y
     * in the top padding counts as row 0. The column is the nearest cell by horizontal gap, ties
     * keep the leftmost, and spacers are skipped. Returns null only for empty cells or a row of
     * spacers.
     */
    private fun locate(x: Float, y: Float): Triple<Int, Int, Key>? {
        if (cells.isEmpty()) return null
        var ri = rows.size - 1
        for (i in rows.indices) {
            if (y < rowTops[i + 1]) { ri = i; break }
        }
        var best = -1
        var bd = Float.MAX_VALUE
        cells[ri].forEachIndexed { ci, cell ->
            // horizontal distance only: the row is already chosen by y
            val dx = when {
                x < cell.left -> cell.left - x
                x > cell.right -> x - cell.right
                else -> 0f
            }
            if (dx < bd && rows[ri][ci].type != KeyType.SPACER) { bd = dx; best = ci }
        }
        if (best < 0) return null
        return Triple(ri, best, rows[ri][best])
    }

    private fun down(id: Int, x: Float, y: Float) {
        // A touch outside any key creates no pointer, so its later moves and its release are
        // ignored.
        val (ri, ci, key) = locate(x, y) ?: return
        val p = Ptr(id).apply {
            this.row = ri; this.col = ci; this.key = key
            downX = x; downY = y; lastRef = x
        }
        addPoint(p, x, y)
        ptrs.put(id, p)

        feedback(key.type)
        addFx(ri, ci, x, y)
        if (key.type == KeyType.CHAR && popupEnabled) popAnim.start()

        when (key.type) {
            KeyType.CHAR -> if (key.alts.isNotEmpty()) {
                // Alternates open after 350ms of holding, and only for keys that have any.
                p.longRunnable = Runnable { showAlts(p, ri, ci, key) }
                handler.postDelayed(p.longRunnable!!, 350)
            }
            KeyType.SPACE -> {
                // long press fires unless a swipe has started
                p.longRunnable = Runnable {
                    // The space long press fires after 600ms unless a horizontal swipe has
                    // started.
                    if (!p.spaceMode) {
                        p.longDone = true
                        listener?.onSpaceLongPress()
                        invalidate()
                    }
                }
                handler.postDelayed(p.longRunnable!!, 600)
            }
            KeyType.DELETE -> {
                // One delete fires immediately. Repeats start after 380ms at 55ms intervals,
                // switch to 35ms once more than 12 have run, and give a light tick on every third.
                listener?.onDelete(0)
                p.repeatRunnable = object : Runnable {
                    override fun run() {
                        p.repeats++
                        listener?.onDelete(p.repeats)
                        if (p.repeats % 3 == 0) feedbackLight()
                        val next = if (p.repeats > 12) 35L else 55L   // accelerate
                        handler.postDelayed(this, next)
                    }
                }
                handler.postDelayed(p.repeatRunnable!!, 380)
            }
            else -> {}
        }
        invalidate()
    }

    private fun showAlts(p: Ptr, ri: Int, ci: Int, key: Key) {
        p.alts = key.alts.map { it.toString() }
        p.longDone = true
        // Example: density 3, width 1080 and 5 alternates give cw = min(126, 213.6) = 126 and a
        // 630px strip. A key centered at 540 gives left 225, and the starting selection is (540 -
        // 225) / 126 = 2.5, truncated to slot 2.
        val cw = min(dp(42f), (width - dp(4f)) / p.alts.size)
        p.altCw = cw
        val total = p.alts.size * cw
        val cell = cells[ri][ci]
        p.altLeft = (cell.centerX() - total / 2f).coerceIn(dp(2f), width - dp(2f) - total)
        p.altSel = ((cell.centerX() - p.altLeft) / cw).toInt().coerceIn(0, p.alts.size - 1)
        feedbackLight()
        invalidate()
    }

    private fun isLetterKey(k: Key) = k.type == KeyType.CHAR && k.label.length == 1 && k.label[0].isLetter()

    /**
     * Cancels the pending alternates long press, then replays the points already recorded into the
     * trail, flagging the first as a stroke start.
     */
    private fun startGlide(p: Ptr) {
        p.glide = true
        p.longRunnable?.let { handler.removeCallbacks(it) }
        if (glideTrail) {
            var i = 0
            while (i < p.gn) { trailAdd(p.gx[i], p.gy[i], i == 0); i++ }
        }
        feedbackLight()
        invalidate()
    }

    private fun buildGlidePath(p: Ptr): GlideDecoder.Path {
        // Maps each lowercase letter to its key center; a later key with the same letter
        // overwrites an earlier one. The average letter-key width is passed too, or 36dp if there
        // are no letter keys.
        val centers = HashMap<Char, FloatArray>()
        var wsum = 0f; var n = 0
        for (ri in rows.indices) for (ci in rows[ri].indices) {
            val k = rows[ri][ci]
            if (isLetterKey(k)) {
                val cell = cells[ri][ci]
                centers[k.label[0].lowercaseChar()] = floatArrayOf(cell.centerX(), cell.centerY())
                wsum += cell.width(); n++
            }
        }
        return GlideDecoder.Path(
            p.gx.copyOf(p.gn), p.gy.copyOf(p.gn), p.gn,
            centers, if (n > 0) wsum / n else dp(36f)
        )
    }

    private fun move(id: Int, x: Float, y: Float) {
        // Handling order matters: an active glide, then an open alternates list, then glide
        // detection, then space swiping; the first two return early.
        val p = ptrs.get(id) ?: return
        val key = p.key ?: return

        if (p.glide) {
            addPoint(p, x, y)
            if (glideTrail) trailAdd(x, y, false)
            invalidate()
            return
        }

        if (p.altSel >= 0) {
            val sel = ((x - p.altLeft) / p.altCw).toInt().coerceIn(0, p.alts.size - 1)
            if (sel != p.altSel) { p.altSel = sel; invalidate() }
            return
        }

        // Only a lone finger that starts on a letter key can glide. Points are recorded before the
        // threshold so the path begins at touch down. The glide starts once the finger is over
        // 16dp away and above a different letter key.
        if (glideEnabled && ptrs.size() == 1 && !p.longDone && isLetterKey(key)) {
            addPoint(p, x, y)
            if (hypot(x - p.downX, y - p.downY) > dp(16f)) {
                val (_, _, over) = locate(x, y) ?: return
                if (over !== key && isLetterKey(over)) { startGlide(p); return }
            }
        }

        if (key.type == KeyType.SPACE && !p.longDone) {
            // A horizontal move over 14dp turns the press into cursor swiping and cancels the
            // pending long press.
            if (!p.spaceMode && abs(x - p.downX) > dp(14f)) {
                p.spaceMode = true
                p.lastRef = x
                p.longRunnable?.let { handler.removeCallbacks(it) }
            }
            if (p.spaceMode) {
                val step = dp(11f)
                // Truncation toward zero keeps the remainder. Example: with 22px steps, a 50px
                // move sends 2 and advances lastRef by 44, carrying 6px; a -30px move sends -1.
                val steps = ((x - p.lastRef) / step).toInt()
                if (steps != 0) {
                    listener?.onSpaceSwipe(steps)
                    p.lastRef += steps * step
                    feedbackLight()
                }
            }
        }
    }

    private fun up(id: Int, commit: Boolean) {
        val p = ptrs.get(id) ?: return
        // Pending runnables are cancelled before the pointer is dropped, so no long press or
        // delete repeat fires after release.
        p.longRunnable?.let { handler.removeCallbacks(it) }
        p.repeatRunnable?.let { handler.removeCallbacks(it) }
        val key = p.key
        ptrs.remove(id)

        if (p.glide) {
            // A glide always ends here; its path is delivered only when committing with at least
            // two points.
            if (commit && p.gn >= 2) listener?.onGlide(buildGlidePath(p))
            invalidate()
            return
        }

        if (key != null && commit) when (key.type) {
            KeyType.CHAR -> when {
                p.altSel >= 0 -> {
                    val s = p.alts[p.altSel]
                    // An open alternates popup commits the selected alternate, uppercased under
                    // shift, even for multi-char strings.
                    listener?.onChar(if (shift > 0) s.uppercase() else s)
                }
                // The long press already ran, so a plain release adds nothing.
                p.longDone -> {}
                else -> {
                    val label = if (shift > 0 && key.label.length == 1 && key.label[0].isLetter())
                        key.label.uppercase() else key.label
                    listener?.onChar(label)
                }
            }
            // Deletes were already sent on press and by repeats, so release sends nothing more.
            KeyType.DELETE -> {}
            // Space inserts only when neither a swipe nor a long press took over.
            KeyType.SPACE -> if (!p.spaceMode && !p.longDone) listener?.onAction(KeyType.SPACE)
            else -> listener?.onAction(key.type)
        }

        // The release fade runs even for cancelled touches and glides that end without a commit.
        lastReleased = key
        fadeAnim.cancel()
        fadeAnim.start()
        invalidate()
    }

    // ============================ feedback ============================

    private fun feedback(type: KeyType) {
        // The full tap response is used for presses; feedbackLight gives the lighter tick for
        // repeats, swipe steps, alternates and glide start.
        if (hapticEnabled) {
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
        if (soundEnabled) sounds.play(soundType, soundVolume, type)
    }

    private fun feedbackLight() {
        if (hapticEnabled) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    /**
     * Converts dp to pixels with the display density read once at construction.
     */
    private fun dp(v: Float) = v * density

    override fun onDetachedFromWindow() {
        // Stops every pending runnable, frees sound resources, cancels both animators and forgets
        // all pointers, so no callback reaches the listener after detach.
        super.onDetachedFromWindow()
        handler.removeCallbacksAndMessages(null)
        sounds.release()
        fadeAnim.cancel()
        popAnim.cancel()
        ptrs.clear()
    }
}
