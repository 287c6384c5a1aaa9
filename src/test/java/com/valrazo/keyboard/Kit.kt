/*
 * Builds a real Activity with one focused EditText, opens its InputConnection and starts
 * KeyboardService on it. It then creates the input view and finds its KeyboardView and
 * SuggestionBar inside. Tests dispatch synthetic MotionEvents to the KeyboardView at key centres,
 * read from the view's private rows and cells lists, and read the results back from the EditText.
 * layout must run after anything that changes the views, because centres and panel contents come
 * from the last measure and layout pass. The companion object idles the looper and searches the
 * view tree.
 */
package com.valrazo.keyboard

import android.app.Activity
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import com.valrazo.keyboard.ime.Key
import com.valrazo.keyboard.ime.KeyType
import com.valrazo.keyboard.ime.KeyboardService
import com.valrazo.keyboard.ime.KeyboardView
import com.valrazo.keyboard.ui.Icon
import com.valrazo.keyboard.ui.IconButton
import com.valrazo.keyboard.ui.SuggestionBar
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The keyboard bound to a real EditText the way the host binds it, driven by touch events. */
class Kit(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0, configure: (EditText) -> Unit = {}) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val edit = EditText(activity).apply {
        // configure runs after the input type and options are set, so it can override them or add
        // listeners before init creates the connection.
        this.inputType = inputType; this.imeOptions = imeOptions; configure(this)
    }
    // Filled by onCreateInputConnection; tests pass it again when they restart the input view.
    val info = EditorInfo()
    val service: KeyboardService
    val root: View
    val kv: KeyboardView
    val bar: SuggestionBar

    // The order matters: focus and the connection come before startInput, the input view before
    // onStartInputView, and layout before any key centre is read.
    init {
        activity.setContentView(edit)
        edit.requestFocus()
        val ic = edit.onCreateInputConnection(info)
        service = Robolectric.setupService(KeyboardService::class.java)
        // Binds the connection through the deprecated InputMethod interface, the way the host
        // binds it.
        @Suppress("DEPRECATION")
        (service.onCreateInputMethodInterface() as InputMethod).startInput(ic, info)
        root = service.onCreateInputView()
        service.onStartInputView(info, false)
        // find returns the first match, and the !! fails construction if the input view lacks one.
        kv = find(root)!!
        bar = find(root)!!
        layout()
    }

    val text: String get() = edit.text.toString()

    // The width is exactly the screen width by default; the height is AT_MOST 2400 px, so the view
    // picks its own height.
    fun layout(w: Int = root.resources.displayMetrics.widthPixels) {
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
    }

    @Suppress("UNCHECKED_CAST")
    fun rows(): List<List<Key>> = field("rows") as List<List<Key>>
    @Suppress("UNCHECKED_CAST")
    fun cells(): List<List<RectF>> = field("cells") as List<List<RectF>>
    // Reads a private KeyboardView field by name; rows and cells are indexed in parallel, [r][c]
    // meaning the same key in both.
    private fun field(name: String) = KeyboardView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(kv)

    /** Centre of the first key matching [pred], in the KeyboardView's coordinates. */
    fun center(pred: (Key) -> Boolean): FloatArray {
        val rows = rows(); val cells = cells()
        // Scans row by row from the top, so the first matching key in reading order wins.
        for (r in rows.indices) for (c in rows[r].indices) if (pred(rows[r][c]))
            return floatArrayOf(cells[r][c].centerX(), cells[r][c].centerY())
        throw AssertionError("no such key")
    }
    // Only CHAR keys match by label, so a function key with the same label is never chosen.
    fun center(label: String) = center { it.type == KeyType.CHAR && it.label == label }
    fun center(type: KeyType) = center { it.type == type }

    fun tap(p: FloatArray, holdMs: Long = 0) {
        val t = SystemClock.uptimeMillis()
        // DOWN and UP share downTime t, and UP is stamped 30 ms later. The looper is advanced in
        // between only when holdMs > 0, which lets delayed callbacks such as a long-press timer
        // run.
        kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0))
        if (holdMs > 0) idle(holdMs)
        kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, p[0], p[1], 0))
    }
    fun tap(label: String) = tap(center(label))
    fun tap(type: KeyType) = tap(center(type))

    /** Opens a tool from the tools row, as the user does. */
    fun tool(label: String) {
        all(bar, IconButton::class.java).first { it.icon == Icon.GRID }.performClick()
        all(bar, IconButton::class.java).first { it.contentDescription == label }.performClick()
    }

    /** Types [s] key by key: letters, digits on the keys, spaces on the space bar. */
    fun type(s: String) = s.forEach { if (it == ' ') tap(KeyType.SPACE) else tap(it.toString()) }

    /** A finger moving through [points] (straight segments between them), then lifted. */
    fun swipe(vararg points: FloatArray) {
        val t = SystemClock.uptimeMillis()
        kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0))
        var time = t
        // Each segment is split into 8 moves at f = 1/8 … 1, 8 ms apart. For example, "hello"
        // gives 4 segments and 32 moves ending at t+256, and the UP comes at t+264.
        for (i in 1 until points.size) for (s in 1..8) {
            val f = s / 8f
            time += 8
            kv.dispatchTouchEvent(MotionEvent.obtain(t, time, MotionEvent.ACTION_MOVE,
                points[i - 1][0] + (points[i][0] - points[i - 1][0]) * f, points[i - 1][1] + (points[i][1] - points[i - 1][1]) * f, 0))
        }
        val last = points.last()
        kv.dispatchTouchEvent(MotionEvent.obtain(t, time + 8, MotionEvent.ACTION_UP, last[0], last[1], 0))
    }

    companion object {
        /**
         * Advances the main looper's clock by ms and runs the tasks now due; with 0 it runs only
         * those already due.
         */
        fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        inline fun <reified T : View> find(v: View): T? = all(v, T::class.java).firstOrNull()

        /**
         * Walks the tree depth-first with the parent before its children, so find returns the
         * outermost and earliest match.
         */
        fun <T : View> all(v: View, cls: Class<T>): List<T> {
            val out = ArrayList<T>()
            if (cls.isInstance(v)) out.add(cls.cast(v)!!)
            if (v is ViewGroup) for (i in 0 until v.childCount) out.addAll(all(v.getChildAt(i), cls))
            return out
        }
    }
}
