package com.valrazo.keyboard.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valrazo.keyboard.theme.KeyboardTheme

/**
 * A generic full-panel list screen, drawn entirely from code.
 */
class ListPanel(ctx: Context, private val titleText: String, private val actionText: String?) : LinearLayout(ctx) {

    private val d = resources.displayMetrics.density
    /**
     * Truncates toward zero: at density 2.75, dp(14) is 38.5, which becomes 38.
     */
    private fun dp(v: Int) = (v * d).toInt()

    private val back = TextView(ctx)
    private val title = TextView(ctx)
    private val action = TextView(ctx)
    private val list = LinearLayout(ctx).apply { orientation = VERTICAL }
    private val scroll = ScrollView(ctx)

    var onBack: (() -> Unit)? = null
    var onAction: (() -> Unit)? = null

    /**
     * Rows built before applyTheme is called use this first theme's colours.
     */
    private var theme = KeyboardTheme.ALL[0]

    init {
        orientation = VERTICAL

        val header = LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        back.text = "ABC"; back.gravity = Gravity.CENTER
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        back.setPadding(dp(14), 0, dp(14), 0)
        back.setOnClickListener { onBack?.invoke() }
        // The 34dp height matches the 17dp corner radius set in applyTheme, so the button ends are
        // fully rounded.
        header.addView(back, LayoutParams(LayoutParams.WRAP_CONTENT, dp(34)).apply { marginStart = dp(8) })

        title.text = titleText; title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        title.typeface = Typeface.DEFAULT_BOLD
        title.setPadding(dp(12), 0, 0, 0)
        header.addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        action.text = actionText ?: ""; action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        action.setPadding(dp(14), dp(8), dp(14), dp(8))
        // Only null hides the action; an empty string leaves a blank, clickable view.
        action.visibility = if (actionText == null) GONE else VISIBLE
        action.setOnClickListener { onAction?.invoke() }
        header.addView(action)

        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, dp(46)))

        scroll.overScrollMode = OVER_SCROLL_NEVER
        scroll.isVerticalFadingEdgeEnabled = false
        scroll.setFadingEdgeLength(0)
        scroll.addView(list)
        // Zero height with weight 1 lets the list fill whatever space is left below the 46dp
        // header.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * Replaces every row view on each call. An empty list shows only emptyMessage. The arguments
     * are kept so applyTheme can rebuild with new colours.
     */
    fun setRows(rows: List<PanelRow>, emptyMessage: String) {
        lastRows = rows
        lastEmpty = emptyMessage
        list.removeAllViews()
        if (rows.isEmpty()) {
            list.addView(TextView(context).apply {
                text = emptyMessage; gravity = Gravity.CENTER
                setTextColor(theme.hint)
                setPadding(dp(24), dp(40), dp(24), dp(40))
            })
            return
        }
        for (r in rows) list.addView(buildRow(r))
    }

    private fun buildRow(r: PanelRow): View {
        val ctx = context
        val row = LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                setColor(theme.key); cornerRadius = dp(12).toFloat()
            }
            setPadding(dp(14), dp(8), dp(6), dp(8))
        }

        val col = LinearLayout(ctx).apply { orientation = VERTICAL }
        col.addView(TextView(ctx).apply {
            text = r.title; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            setTextColor(theme.text); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        })
        if (r.sub != null) col.addView(TextView(ctx).apply {
            text = r.sub; maxLines = 1
            setTextColor(theme.hint); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        })
        row.addView(col, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        row.setOnClickListener { r.onClick() }

        if (r.onPin != null) {
            // Only pinned == true shows the active pin; null and false both show the plain one.
            val pin = IconButton(ctx, if (r.pinned == true) Icon.PIN_ON else Icon.PIN).apply {
                // Active pin uses the theme accent.
                setColor(if (r.pinned == true) theme.accent else theme.hint)
                setOnClickListener { r.onPin.invoke() }
            }
            row.addView(pin, LayoutParams(dp(40), dp(40)))
        }
        if (r.onDelete != null) {
            val del = IconButton(ctx, Icon.TRASH).apply {
                setColor(theme.hint); setOnClickListener { r.onDelete.invoke() }
            }
            row.addView(del, LayoutParams(dp(40), dp(40)))
        }

        // The wrapper's padding spaces the rounded row backgrounds apart, since the background is
        // drawn on the inner row.
        val wrap = LinearLayout(ctx)
        wrap.setPadding(dp(8), dp(3), dp(8), dp(3))
        wrap.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return wrap
    }

    /**
     * Row colours are fixed when each row is built, so the rows are rebuilt here rather than
     * re-tinted.
     */
    fun applyTheme(t: KeyboardTheme) {
        theme = t
        title.setTextColor(t.text)
        action.setTextColor(t.accent)
        back.setTextColor(t.text)
        back.background = GradientDrawable().apply {
            setColor(t.func); cornerRadius = dp(17).toFloat()
        }
        // Re-tint any already-rendered rows (icon + row colours follow the theme).
        setRows(lastRows, lastEmpty)
    }

    /**
     * These are initialised after init runs, so a setRows call from init would have its saved
     * values reset to empty.
     */
    private var lastRows: List<PanelRow> = emptyList()
    private var lastEmpty: String = ""
}
