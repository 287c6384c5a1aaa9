package com.valrazo.keyboard.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.valrazo.keyboard.theme.KeyboardTheme

/**
 * Strip above the keys. Collapsed: grid toggle · 3 suggestion slots · mic.
 * The grid toggle swaps in the tools row and back.
 */
class SuggestionBar(ctx: Context) : FrameLayout(ctx) {

    interface Listener {
        fun onSuggestion(text: String)
        fun onClipSuggestion(text: String)
        fun onMic()
        fun onTool(tool: Tool)
        fun onTranslateInsert() {}
        fun onTranslateClose() {}
        fun onTranslateLang() {}
        /** A notice expired; the suggestions should be repainted. */
        fun onSuggestionsStale()
        /** The user edited the pinned toolbar layout. */
        fun onToolbarChanged(list: List<Tool>) {}
    }

    var listener: Listener? = null

    private val d = ctx.resources.displayMetrics.density
    /**
     * Truncates: at density 2.625, dp(17) is 44.625, which becomes 44.
     */
    private fun dp(v: Int) = (v * d).toInt()

    private val strip = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }
    /** Tools row, built from the user's choices; tap + to edit it. */
    private val tools = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        visibility = GONE
    }
    private val toolClose = IconButton(ctx, Icon.CLOSE)
    private val toolPlus = IconButton(ctx, Icon.PLUS)
    private val toolRow = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }
    private val toolScroll = HorizontalScrollView(ctx).apply {
        isHorizontalScrollBarEnabled = false; overScrollMode = OVER_SCROLL_NEVER
        addView(toolRow)
    }

    private var enabledTools: List<Tool> = Tool.defaults()

    /** The toolbar editor — replaces the tools row while open. */
    private val custom = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        visibility = GONE
    }
    private val customHint = TextView(ctx)
    private val customRow = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }
    private val customScroll = HorizontalScrollView(ctx).apply {
        isHorizontalScrollBarEnabled = false; overScrollMode = OVER_SCROLL_NEVER
        addView(customRow)
    }
    private val customDone = TextView(ctx)
    private val grid = IconButton(ctx, Icon.GRID)
    private val mic = IconButton(ctx, Icon.MIC, true)
    private val slots = List(3) { TextView(ctx) }
    private val dividers = List(2) { View(ctx) }

    /** Translate panel — replaces the suggestion row while open. It hosts the
     *  language chip, the source and translated lines, and Insert. */
    private val tr = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        visibility = GONE
    }
    private val trClose = IconButton(ctx, Icon.CLOSE)
    private val trLang = TextView(ctx)
    private val trSrc = TextView(ctx)
    private val trOut = TextView(ctx)
    private val trInsert = TextView(ctx)

    /** While translate is open the suggestions must not clobber the bar. */
    private var translating = false
    fun showTranslate(on: Boolean) {
        translating = on
        if (on) {
            // The pending callback is removed and notice is nulled too. Otherwise setSuggestions
            // would stay gated forever by a notice that never expires.
            notice?.let { removeCallbacks(it) }; notice = null
            strip.visibility = GONE; tools.visibility = GONE
            tr.visibility = VISIBLE
            tr.alpha = 0f; tr.animate().alpha(1f).setDuration(140).start()
        } else {
            // Returns to the strip, not to tools or the editor. The slots keep whatever they held
            // before.
            tr.visibility = GONE; strip.visibility = VISIBLE
        }
    }

    fun setTranslate(lang: String, src: String, out: String?, status: String?) {
        trLang.text = lang
        // An empty source shows a cue; otherwise a caret marks its end.
        val empty = src.isEmpty()
        trSrc.text = if (empty) "Type English here…" else "$src▏"
        trSrc.setTextColor(if (empty) theme.hint else theme.text)
        trOut.text = out ?: status ?: ""
        // A translation reads in the accent colour, a status line in the hint colour.
        trOut.setTextColor(if (out != null) theme.accent else theme.hint)
        // Dimmed but still clickable when there is no translation.
        trInsert.alpha = if (out != null) 1f else 0.4f
    }

    fun setFont(tf: Typeface) { slots.forEach { it.typeface = tf } }

    /**
     * The first theme is used until applyTheme is called.
     */
    private var theme = KeyboardTheme.ALL[0]
    private var listening = false
    private var notice: Runnable? = null

    init {
        clipChildren = false
        // Toggles: from the strip it opens tools, from anywhere else it returns to the strip.
        grid.setOnClickListener { setToolsVisible(strip.visibility == VISIBLE) }
        strip.addView(grid, LinearLayout.LayoutParams(dp(48), dp(48)))

        slots.forEachIndexed { i, tv ->
            tv.apply {
                gravity = Gravity.CENTER; maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                setPadding(dp(6), 0, dp(6), 0)
                setOnClickListener {
                    // Clipboard suggestions carry the text in the tag; the label
                    // is reformatted for display.
                    val clip = tag as? String
                    if (clip != null) listener?.onClipSuggestion(clip)
                    else text.toString().let { if (it.isNotEmpty()) listener?.onSuggestion(it) }
                }
            }
            // Zero width with weight 1 makes the three slots split the leftover width equally.
            strip.addView(tv, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            // Dividers go only between slots: two for three.
            if (i < 2) strip.addView(dividers[i], LinearLayout.LayoutParams(dp(1), dp(22)))
        }

        mic.setOnClickListener { listener?.onMic() }
        strip.addView(mic, LinearLayout.LayoutParams(dp(38), dp(38)).apply {
            marginStart = dp(4); marginEnd = dp(8)
        })

        toolClose.setOnClickListener { setToolsVisible(false) }
        tools.addView(toolClose, LinearLayout.LayoutParams(dp(48), dp(48)))
        tools.addView(toolScroll, LinearLayout.LayoutParams(0, dp(48), 1f))
        toolPlus.setOnClickListener { showCustomize(true) }
        tools.addView(toolPlus, LinearLayout.LayoutParams(dp(48), dp(48)))
        rebuildTools()

        // Editor: hint · scrolling toggles · Done.
        customHint.text = "Tap to\nadd or remove"
        customHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        customHint.gravity = Gravity.CENTER
        customHint.setPadding(dp(6), 0, dp(4), 0)
        custom.addView(customHint, LinearLayout.LayoutParams(dp(70), LayoutParams.MATCH_PARENT))
        custom.addView(customScroll, LinearLayout.LayoutParams(0, dp(48), 1f))
        customDone.text = "Done"
        customDone.gravity = Gravity.CENTER
        customDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        customDone.typeface = Typeface.DEFAULT_BOLD
        customDone.setPadding(dp(14), 0, dp(14), 0)
        customDone.setOnClickListener { showCustomize(false) }
        custom.addView(customDone, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(34)).apply {
            marginStart = dp(4); marginEnd = dp(8)
        })

        // Close · language · [ src / out ] · Insert. The text lines are the
        // affordance: tap them to insert in your field.
        trClose.setOnClickListener { listener?.onTranslateClose() }
        tr.addView(trClose, LinearLayout.LayoutParams(dp(40), dp(40)))

        trLang.apply {
            gravity = Gravity.CENTER; setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(8), 0, dp(8), 0)
            setOnClickListener { listener?.onTranslateLang() }
        }
        tr.addView(trLang, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)).apply {
            marginStart = dp(2); marginEnd = dp(6)
        })

        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        // The exchange reads top-to-bottom: your line, then what it becomes.
        trSrc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        trSrc.maxLines = 1
        // Start ellipsis keeps the end of the source visible, which is the most recently typed
        // text next to the caret.
        trSrc.ellipsize = TextUtils.TruncateAt.START
        trOut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        trOut.maxLines = 1
        trOut.ellipsize = TextUtils.TruncateAt.END
        trOut.typeface = Typeface.DEFAULT_BOLD
        col.addView(trSrc, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        col.addView(trOut, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        col.setOnClickListener { listener?.onTranslateInsert() }
        tr.addView(col, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        trInsert.text = "Insert"
        trInsert.gravity = Gravity.CENTER
        trInsert.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        trInsert.typeface = Typeface.DEFAULT_BOLD
        trInsert.setPadding(dp(12), 0, dp(12), 0)
        trInsert.setOnClickListener { listener?.onTranslateInsert() }
        tr.addView(trInsert, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(34)).apply {
            marginStart = dp(4); marginEnd = dp(8)
        })

        // All four layers fill the bar and overlap. Visibility picks the one shown, and later
        // additions draw on top.
        addView(strip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(tools, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(custom, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(tr, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Rebuild the toolbar from the user's pinned choices. */
    fun setEnabledTools(list: List<Tool>) {
        enabledTools = list
        rebuildTools()
        // While the editor is open its toggles must reflect the new list.
        if (custom.visibility == VISIBLE) renderCustomize()
    }

    private fun rebuildTools() {
        toolRow.removeAllViews()
        toolClose.setColor(theme.text)
        toolPlus.setColor(theme.accent)
        for (t in enabledTools) {
            val b = IconButton(context, t.icon)
            b.setColor(theme.text)
            b.contentDescription = t.label
            // The row closes before the listener runs, so the strip is back when the tool acts.
            b.setOnClickListener { setToolsVisible(false); listener?.onTool(t) }
            toolRow.addView(b, LinearLayout.LayoutParams(dp(52), dp(48)))
        }
    }

    /** Open/close the toolbar editor. */
    private fun showCustomize(on: Boolean) {
        if (on) {
            renderCustomize()
            // Rendered before it is shown, so the fade-in never shows an outdated row.
            tools.visibility = GONE; strip.visibility = GONE
            custom.visibility = VISIBLE
            custom.alpha = 0f; custom.animate().alpha(1f).setDuration(140).start()
        } else {
            custom.visibility = GONE
            // Done returns to the tools row, not to the suggestion strip.
            tools.visibility = VISIBLE
            tools.alpha = 0f; tools.animate().alpha(1f).setDuration(140).start()
        }
    }

    /** Lists every tool; enabled ones are drawn in the accent colours. */
    private fun renderCustomize() {
        customRow.removeAllViews()
        for (t in Tool.values()) {
            val on = t in enabledTools
            val b = IconButton(context, t.icon)
            b.contentDescription = t.label
            b.setColor(if (on) theme.accentText else theme.hint)
            // Keeps the func RGB and forces alpha to 0xCC (about 80%). The literal exceeds Int,
            // hence toInt().
            b.setBg(if (on) theme.accent else (theme.func and 0xffffff) or 0xcc000000.toInt())
            b.alpha = if (on) 1f else 0.75f
            b.setOnClickListener {
                // Toggle membership and report the new layout.
                enabledTools = if (on) enabledTools - t else enabledTools + t
                listener?.onToolbarChanged(enabledTools)
                rebuildTools()
                renderCustomize()
            }
            customRow.addView(b, LinearLayout.LayoutParams(dp(42), dp(40)).apply {
                marginStart = dp(3); marginEnd = dp(3)
            })
        }
    }

    /**
     * Always closes the editor. The translate panel is left untouched.
     */
    fun setToolsVisible(show: Boolean) {
        custom.visibility = GONE
        val inV = if (show) tools else strip
        val outV = if (show) strip else tools
        outV.visibility = GONE; inV.visibility = VISIBLE
        inV.alpha = 0f; inV.animate().alpha(1f).setDuration(140).start()
    }

    /**
     * `clip` = the clipboard text. The top suggestion takes the middle slot;
     * a clip, when given, takes the left slot and the next suggestion the right.
     */
    fun setSuggestions(list: List<String>, clip: String? = null) {
        // Dropped updates are not queued. When a notice expires, onSuggestionsStale asks for a
        // fresh list instead.
        if (listening || notice != null || translating) return  // don't overwrite a transcript, notice or translate panel
        // Slot i shows list[order[i]]: for ["the", "then", "they"] the slots read left "then",
        // middle "the", right "they".
        val order = listOf(1, 0, 2)  // list[0] goes to the centre
        order.forEachIndexed { i, idx ->
            val tv = slots[i]
            if (clip != null && idx == 1) {
                tv.text = "📋 " + clip.replace('\n', ' ').trim()
                // The tag marks this slot as a clip. The click handler checks it before the label,
                // so every other path that fills a slot must clear it.
                tv.tag = clip
                tv.setTextColor(theme.accent)
            } else {
                // With a clip shown, the right slot takes list[1].
                val li = if (clip != null && idx == 2) 1 else idx
                // A short or empty list leaves slots blank, and the click handler ignores blank
                // text.
                tv.text = list.getOrNull(li) ?: ""
                tv.tag = null
                tv.setTextColor(theme.text)
            }
        }
    }

    /** Switches the bar into or out of dictation; [text] is the live or final transcript. */
    fun setListening(on: Boolean, text: String?) {
        if (on) {
            notice?.let { removeCallbacks(it) }; notice = null
            listening = true
            // Returns to the strip so the transcript in the middle slot is visible.
            setToolsVisible(false)
            // Tags are cleared as well, so a tap during dictation cannot insert a stale clip.
            slots.forEach { it.tag = null; it.text = "" }  // no stale completions to tap
            slots[1].text = text ?: "Listening…"; slots[1].setTextColor(theme.accent)
            mic.setBg(0xFFE53935.toInt()); mic.setColor(0xFFFFFFFF.toInt())
        } else {
            listening = false
            // Restore the idle mic colours.
            mic.setBg((theme.key and 0xffffff) or 0xaa000000.toInt())
            mic.setColor(theme.text)
            slots[1].setTextColor(theme.text)
            // Show the final text as a notice so the bar reverts afterwards.
            if (text != null) showNotice(text)
        }
    }

    /**
     * Put [text] in the bar for [ms], then give the slots back: on expiry the
     * listener's `onSuggestionsStale` is called so the suggestions get repainted.
     */
    fun showNotice(text: String, ms: Long = 1600L) {
        // A new notice replaces the pending one, so only the last one's expiry calls
        // onSuggestionsStale.
        notice?.let { removeCallbacks(it) }
        slots.forEach { it.tag = null; it.text = "" }
        slots[1].text = text; slots[1].setTextColor(theme.accent)
        notice = Runnable {
            // Cleared first so that a setSuggestions call made from onSuggestionsStale is not
            // rejected by its own gate.
            notice = null
            slots[1].setTextColor(theme.text)
            listener?.onSuggestionsStale()  // tell the suggester to repaint
        }
        postDelayed(notice!!, ms)
    }

    /**
     * INVISIBLE keeps the mic's space, so the slots do not widen when it hides.
     */
    fun setMicEnabled(on: Boolean) { mic.visibility = if (on) VISIBLE else INVISIBLE }

    fun applyTheme(t: KeyboardTheme) {
        theme = t
        // Resets every slot to the text colour, so an accent on a clip or notice slot is lost
        // until it is next drawn.
        slots.forEach { it.setTextColor(t.text) }
        // Hint RGB at alpha 0x55 (about 33%). This literal fits in Int, so no conversion is
        // needed.
        dividers.forEach { it.setBackgroundColor((t.hint and 0xffffff) or 0x55000000) }
        grid.setColor(t.text)
        rebuildTools()
        customHint.setTextColor(t.hint)
        customDone.setTextColor(t.accentText)
        customDone.background = GradientDrawable().apply {
            setColor(t.accent); cornerRadius = dp(17).toFloat()
        }
        if (custom.visibility == VISIBLE) renderCustomize()
        trClose.setColor(t.text)
        // The language chip is the accent pill — it reads as a control.
        trLang.setTextColor(t.accentText)
        trLang.background = GradientDrawable().apply {
            setColor(t.accent); cornerRadius = dp(16).toFloat()
        }
        trInsert.setTextColor(t.accentText)
        trInsert.background = GradientDrawable().apply {
            setColor(t.accent); cornerRadius = dp(17).toFloat()
        }
        trSrc.setTextColor(t.text)
        trOut.setTextColor(t.accent)
        mic.setColor(t.text)
        mic.setBg((t.key and 0xffffff) or 0xaa000000.toInt())
    }
}
