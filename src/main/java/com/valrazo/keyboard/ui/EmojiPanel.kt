/*
 * Shows a scrollable grid of emoji built from one list fetched through EmojiRepo, with a search
 * bar above and a row of group tabs below. `rebuild` flattens the list into `rows`, which are
 * either group header rows or rows of up to eight emoji. It also fills `sectionStart`, and
 * `CellAdapter`, `jumpTo` and `updateTabs` all read these two fields. The host drives search: a
 * tap on the bar only fires `onSearchStart`, and the host then calls `setSearchMode` and the query
 * methods. Long-pressing an emoji that has a template opens a floating strip of its variants over
 * the grid.
 */
package com.valrazo.keyboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.valrazo.keyboard.data.EmojiFont
import com.valrazo.keyboard.data.EmojiItem
import com.valrazo.keyboard.data.EmojiRepo
import com.valrazo.keyboard.data.Prefs
import com.valrazo.keyboard.theme.KeyboardTheme

/**
 * Emoji panel: top search bar (magnifier icon + query text; activates search
 * mode on tap) with a Cancel control shown in search mode, an emoji grid with
 * group headers, and a bottom bar with back, group tabs and delete.
 */
class EmojiPanel(ctx: Context, prefs: Prefs) : FrameLayout(ctx) {

    /**
     * Receives `item.neutral` when a grid cell is tapped, or the chosen variant when a cell in the
     * tone strip is tapped.
     */
    var onEmoji: ((String) -> Unit)? = null
    var onDelete: (() -> Unit)? = null
    var onBack: (() -> Unit)? = null
    /**
     * The panel does not switch modes on its own; the host must call `setSearchMode(true)` in
     * response.
     */
    var onSearchStart: (() -> Unit)? = null
    var onSearchCancel: (() -> Unit)? = null

    private val d = resources.displayMetrics.density
    /**
     * Truncates toward zero, so on a 2.625 density `dp(6)` gives 15, not 16.
     */
    private fun dp(v: Int) = (v * d).toInt()

    private var all = emptyList<EmojiItem>()
    /**
     * Becomes true only inside the `EmojiRepo.load` callback.
     */
    private var loaded = false
    /**
     * Each entry is either a header, with a non-null title and no items, or up to SPAN emoji with
     * a null header.
     */
    private val rows = ArrayList<Row>()
    /**
     * Indexed by group number 0 to 7. Holds the position in `rows` of that group's header, or -1
     * when the group has no header or while a query is shown.
     */
    private val sectionStart = IntArray(8) { -1 }
    /**
     * `appendQuery` lowercases everything it adds, so the stored query stays lowercase.
     */
    var query = ""
        private set

    private var searching = false       // search mode (Cancel shown, bottom bar hidden)
    /**
     * Stays the first theme until `applyTheme` is called.
     */
    private var theme = KeyboardTheme.ALL[0]

    // search bar
    private val searchBox = LinearLayout(ctx)
    private val magnifier = MagnifierView(ctx)
    private val searchText = TextView(ctx)
    private val cancel = TextView(ctx)
    // picker grid
    private val grid = ListView(ctx)
    private val adapter = CellAdapter()
    /**
     * Also sets how many `EmojiCell` children each row view creates, which `getView` relies on
     * when it casts children by index.
     */
    private val SPAN = 8
    // bottom
    private val bottomBar = LinearLayout(ctx)    // hidden while searching
    private val back = TextView(ctx)
    private val del = IconButton(ctx, Icon.DELETE)
    /**
     * One tab per `TAB_ICONS` entry. A tab's index is used as the group index into `sectionStart`.
     */
    private val tabs = ArrayList<TextView>()
    private val status = TextView(ctx)
    // tones
    private val toneStrip = LinearLayout(ctx)

    init {
        val main = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        addView(main, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // ── search bar row ──
        val top = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        searchBox.orientation = LinearLayout.HORIZONTAL
        searchBox.gravity = Gravity.CENTER_VERTICAL
        searchBox.setPadding(dp(10), 0, dp(10), 0)
        searchBox.addView(magnifier, LinearLayout.LayoutParams(dp(20), dp(20)))
        searchText.textSize = 15f; searchText.maxLines = 1
        searchText.ellipsize = TextUtils.TruncateAt.START
        searchText.setPadding(dp(8), 0, 0, 0)
        searchBox.addView(searchText, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        searchBox.setOnClickListener { hideTones(); onSearchStart?.invoke() }
        top.addView(searchBox, LinearLayout.LayoutParams(0, dp(34), 1f).apply {
            setMargins(dp(8), dp(5), dp(8), dp(5)) })
        cancel.text = "Cancel"; cancel.textSize = 14f; cancel.gravity = Gravity.CENTER
        cancel.setPadding(dp(4), 0, dp(12), 0); cancel.visibility = View.GONE
        cancel.setOnClickListener { hideTones(); onSearchCancel?.invoke() }
        top.addView(cancel, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        main.addView(top, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(44)))

        // ── picker grid with section headers ─────────
        grid.adapter = adapter; grid.divider = null; grid.dividerHeight = 0
        grid.selector = ColorDrawable(Color.TRANSPARENT); grid.cacheColorHint = Color.TRANSPARENT
        grid.overScrollMode = View.OVER_SCROLL_NEVER; grid.isVerticalFadingEdgeEnabled = false
        grid.setFadingEdgeLength(0); grid.isVerticalScrollBarEnabled = false; grid.setBackgroundColor(Color.TRANSPARENT)
        grid.setOnScrollListener(object : AbsListView.OnScrollListener {
            // Fires on every scroll step, so the highlighted tab follows the topmost visible
            // section.
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) { updateTabs() }
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Any scroll start hides the tone strip, because its fixed margins no longer match
                // the cell it was placed against.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) hideTones() }
        })
        main.addView(grid, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // ── bottom bar: back, category tabs, delete ────────────────────────
        bottomBar.orientation = LinearLayout.HORIZONTAL; bottomBar.gravity = Gravity.CENTER_VERTICAL
        back.text = "ABC"; back.gravity = Gravity.CENTER; back.textSize = 13f
        back.setOnClickListener { hideTones(); onBack?.invoke() }
        bottomBar.addView(back, LinearLayout.LayoutParams(dp(52), dp(32)).apply {
            marginStart = dp(6); marginEnd = dp(4) })
        EmojiRepo.TAB_ICONS.forEachIndexed { gi, ic ->
            val t = TextView(ctx).apply { text = ic; gravity = Gravity.CENTER; textSize = 18f; EmojiFont.apply(this) }
            // `gi` is the tab's group index, passed to `jumpTo`.
            t.setOnClickListener { jumpTo(gi) }; tabs.add(t)
            bottomBar.addView(t, LinearLayout.LayoutParams(0, dp(34), 1f))
        }
        del.setOnClickListener { onDelete?.invoke() }
        bottomBar.addView(del, LinearLayout.LayoutParams(dp(44), dp(40)))
        main.addView(bottomBar, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(44)))

        status.gravity = Gravity.CENTER; status.textSize = 14f; status.visibility = View.GONE
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        toneStrip.orientation = LinearLayout.HORIZONTAL
        toneStrip.visibility = View.GONE; toneStrip.setPadding(dp(6), dp(4), dp(6), dp(4))
        toneStrip.elevation = 0f
        addView(toneStrip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        paintSearch()
    }

    /**
     * The first call shows a loading message and starts the load, and the callback then fills
     * `all` and rebuilds. Until that callback runs, every call asks EmojiRepo to load again. After
     * that, calls only rebuild.
     */
    fun open() {
        hideTones()
        if (!loaded) {
            status.text = "Loading emoji…"; status.visibility = View.VISIBLE
            EmojiRepo.load(context) { list -> all = list; loaded = true; rebuild() }
        } else rebuild()
    }

    /** Height the panel occupies in search mode. */
    fun searchPanelHeight(): Int = dp(44) + dp(88) + dp(6)

    /** Switch between panel mode and search mode. */
    fun setSearchMode(on: Boolean) {
        // Hiding the bottom bar lets the weighted grid take its space.
        searching = on; bottomBar.visibility = if (on) GONE else VISIBLE
        cancel.visibility = if (on) VISIBLE else GONE; hideTones(); paintSearch()
    }

    /** Adds typed text to the search query. */
    fun appendQuery(s: String) { setQuery(query + s.lowercase()) }
    fun backspaceQuery() { if (query.isNotEmpty()) setQuery(query.dropLast(1)) }
    fun clearQuery() = setQuery("")
    /**
     * Every query change repaints the bar, rebuilds the rows and scrolls back to the first row.
     */
    private fun setQuery(q: String) { query = q; paintSearch(); rebuild(); grid.setSelection(0) }

    /**
     * For example, with group 0 holding 10 emoji and group 1 holding 3, the rows are [header0, 8
     * emoji, 2 emoji, header1, 3 emoji], with `sectionStart[0]` = 0 and `sectionStart[1]` = 3.
     * Each group's items must be contiguous in `all`; a group that appears again gets a second
     * header, and `sectionStart` keeps the later one.
     */
    private fun rebuild() {
        rows.clear(); sectionStart.fill(-1)
        // A query of only spaces takes the grouped branch, while `paintSearch` still shows that
        // text.
        if (query.isNotBlank()) {
            // Search results have no headers, so every `sectionStart` entry stays -1 and
            // `updateTabs` clears all highlights.
            EmojiRepo.search(all, query).chunked(SPAN).forEach { rows.add(Row(null, it)) }
        } else {
            var cur = ArrayList<EmojiItem>(); var g = -1
            for (e in all) {
                if (e.group != g) {
                    if (cur.isNotEmpty()) { rows.add(Row(null, cur)); cur = ArrayList() }
                    g = e.group; sectionStart[g] = rows.size
                    rows.add(Row(EmojiRepo.GROUPS[g].uppercase(), emptyList()))
                }
                cur.add(e); if (cur.size == SPAN) { rows.add(Row(null, cur)); cur = ArrayList() }
            }
            if (cur.isNotEmpty()) rows.add(Row(null, cur))
        }
        adapter.notifyDataSetChanged()
        // The loading message takes precedence. After loading, an empty result, or an empty list,
        // shows the "not found" message.
        when {
            !loaded -> { status.text = "Loading emoji…"; status.visibility = View.VISIBLE }
            rows.isEmpty() -> { status.text = "No emoji found"; status.visibility = View.VISIBLE }
            else -> status.visibility = View.GONE
        }
        updateTabs()
    }

    private fun jumpTo(g: Int) {
        hideTones()
        // The query can outlive search mode. A tab tap drops it so the grouped rows and
        // `sectionStart` exist again, and the searching flag is left unchanged.
        if (query.isNotEmpty()) { query = ""; paintSearch(); rebuild() }
        val p = sectionStart[g]
        // For a group with no emoji, nothing scrolls.
        if (p >= 0) grid.setSelectionFromTop(p, 0)
        updateTabs()
    }

    /**
     * Highlights the highest-numbered group whose header is at or above the first visible row.
     * With `sectionStart` = [0, 3, -1, …], first row 4 selects tab 1, and first row 2 selects tab
     * 0. When no header qualifies, tab 0 is highlighted.
     */
    private fun updateTabs() {
        if (query.isNotBlank()) { tabs.forEach { it.background = null }; return }
        val first = grid.firstVisiblePosition.coerceAtLeast(0)
        var cur = 0
        for (g in 0 until 8) if (sectionStart[g] in 0..first) cur = g
        tabs.forEachIndexed { i, t ->
            t.background = if (i == cur) GradientDrawable().apply {
                setColor(theme.func); cornerRadius = dp(10).toFloat() } else null
        }
    }

    private fun hideTones() { toneStrip.visibility = View.GONE }

    private fun showTones(anchor: View, item: EmojiItem) {
        toneStrip.removeAllViews()
        // One cell per variant. A tap sends that variant and closes the strip.
        for (v in item.variants()) {
            val cell = EmojiCell(context, 28f)
            cell.text = v
            cell.setOnClickListener { hideTones(); onEmoji?.invoke(v) }
            toneStrip.addView(cell, LinearLayout.LayoutParams(dp(44), dp(44)))
        }
        toneStrip.background = GradientDrawable().apply {
            // Forces the popup background fully opaque. The border keeps the hint colour's RGB
            // with its alpha replaced by 0x55.
            setColor(theme.popupBg or 0xFF000000.toInt()); cornerRadius = dp(16).toFloat()
            setStroke(dp(1), (theme.hint and 0xFFFFFF) or 0x55000000.toInt())
        }
        val a = IntArray(2); val p = IntArray(2)
        anchor.getLocationOnScreen(a); getLocationOnScreen(p)
        // A fixed width used for centring, not the strip's measured size.
        val w = dp(276)
        // Centres the strip on the anchor, clamped inside the panel. With width 1000 px, w 724 and
        // the anchor centre at 950, 950 − 362 = 588 is clamped to 276.
        val x = (a[0] - p[0] + anchor.width / 2 - w / 2).coerceIn(0, (width - w).coerceAtLeast(0))
        var y = a[1] - p[1] - dp(54)
        // Placed 54dp above the cell unless that would be above the panel's top; in that case it
        // goes 4dp below the cell.
        if (y < 0) y = a[1] - p[1] + anchor.height + dp(4)
        toneStrip.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.START; leftMargin = x; topMargin = y }
        // Raised above the grid, which was added earlier in the same FrameLayout.
        toneStrip.visibility = View.VISIBLE; toneStrip.bringToFront()
    }

    /**
     * An empty query shows the placeholder in the hint colour. The accent border appears only
     * while searching.
     */
    private fun paintSearch() {
        if (query.isEmpty()) {
            searchText.text = "Search emoji"; searchText.setTextColor(theme.hint)
        } else {
            searchText.text = query; searchText.setTextColor(theme.text)
        }
        magnifier.color = theme.hint
        searchBox.background = GradientDrawable().apply { setColor(theme.func)
            cornerRadius = dp(12).toFloat(); if (searching) setStroke(dp(2), theme.accent) }
        cancel.setTextColor(theme.accent)
    }

    /**
     * Drawables are rebuilt with the new colours. `notifyDataSetChanged` recolours the headers,
     * and `updateTabs` repaints the tab highlight.
     */
    fun applyTheme(t: KeyboardTheme) {
        theme = t
        back.setTextColor(t.text)
        back.background = GradientDrawable().apply { setColor(t.func); cornerRadius = dp(16).toFloat() }
        del.setColor(t.text)
        tabs.forEach { it.setTextColor(t.text) }
        status.setTextColor(t.hint)
        paintSearch(); adapter.notifyDataSetChanged(); updateTabs()
    }

    // ---------- adapter ----------

    private class Row(val header: String?, val items: List<EmojiItem>)

    /**
     * Rows are not enabled, so ListView handles no selection or clicks itself; taps are handled by
     * each `EmojiCell`.
     */
    private inner class CellAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(pos: Int) = rows[pos]
        override fun getItemId(pos: Int) = pos.toLong()
        override fun getViewTypeCount() = 2
        /**
         * Type 0 is a header and type 1 is an emoji row. This keeps recycled views of the other
         * kind from being passed in, and the safe casts fall back to new views regardless.
         */
        override fun getItemViewType(pos: Int) = if (rows[pos].header != null) 0 else 1
        override fun areAllItemsEnabled() = false
        override fun isEnabled(pos: Int) = false

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val row = rows[pos]
            if (row.header != null) {
                val tv = (convertView as? TextView) ?: TextView(parent.context).apply {
                    gravity = Gravity.BOTTOM or Gravity.START; textSize = 12f
                    typeface = Typeface.DEFAULT_BOLD; setPadding(dp(10), 0, 0, dp(4))
                    layoutParams = AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, dp(32))
                }
                tv.text = row.header; tv.setTextColor(theme.hint); return tv
            }
            // New row views get exactly SPAN cells, which keeps the cast at `getChildAt(i)` valid.
            val bar = (convertView as? LinearLayout) ?: LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, dp(44))
                clipChildren = false; clipToPadding = false
                repeat(SPAN) { addView(EmojiCell(parent.context, 27f),
                    LinearLayout.LayoutParams(0, dp(44), 1f)) }
            }
            for (i in 0 until SPAN) {
                val cell = bar.getChildAt(i) as EmojiCell
                val item = row.items.getOrNull(i)
                // Slots past the row's last item are blanked and stripped of listeners, because a
                // recycled row view keeps the previous row's handlers.
                if (item == null) {
                    cell.text = ""; cell.setOnClickListener(null); cell.setOnLongClickListener(null)
                    cell.isClickable = false; cell.isLongClickable = false
                } else {
                    cell.text = item.neutral; cell.alpha = 1f
                    // Setting a click listener marks the view clickable again after an earlier
                    // blank slot had turned that off.
                    cell.setOnClickListener { hideTones(); onEmoji?.invoke(item.neutral) }
                    // Returning true consumes the long press so no tap follows. Items with an
                    // empty template get no tone strip.
                    if (item.template.isNotEmpty()) cell.setOnLongClickListener { showTones(cell, item); true }
                    else { cell.setOnLongClickListener(null); cell.isLongClickable = false }
                }
            }
            return bar
        }
    }

    /**
     * Draws the emoji text itself. The setter redraws only when the text actually changes.
     */
    private inner class EmojiCell(ctx: Context, private val sp: Float) : View(ctx) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        var text: String = ""
            set(v) { if (field != v) { field = v; invalidate() } }
        init {
            EmojiFont.get(ctx)?.let { paint.typeface = it }
            paint.textAlign = Paint.Align.CENTER
            paint.color = Color.WHITE
            clipToOutline = false
        }
        override fun onDraw(c: Canvas) {
            if (text.isEmpty()) return
            // Size is recomputed from sp on each draw, then shrunk to fit 94% of the width. A 120
            // px glyph in a 100 px cell is scaled by 94/120.
            paint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)
            val w = paint.measureText(text)
            val maxW = width * 0.94f
            if (w > maxW && w > 0) paint.textSize *= maxW / w
            val fm = paint.fontMetrics
            // Offsets the baseline by half of ascent plus descent, so the glyph box is centred
            // vertically.
            c.drawText(text, width / 2f, height / 2f - (fm.ascent + fm.descent) / 2f, paint)
        }
    }

    /**
     * Draws the search icon at 90% of the view's smaller side, in `color`.
     */
    private inner class MagnifierView(ctx: Context) : View(ctx) {
        var color = Color.GRAY
            set(v) { field = v; invalidate() }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(c: Canvas) {
            Icons.draw(c, Icon.SEARCH, width / 2f, height / 2f,
                minOf(width, height) * 0.9f, color, paint)
        }
    }
}
