package com.valrazo.keyboard.data

import android.content.Context
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import java.util.Locale

/** Loads the bundled emoji catalog (assets/emoji.tsv) once, filtered to only what this device
 *  can render (the emoji font + system fallback) so we never offer an empty ▯ box.
 *  Provides group order + per-group tab icons + a tiny keyword search. */
object EmojiRepo {

    /** Display order for the emoji category tabs/sections (flags last). */
    val GROUPS = listOf(
        "Smileys & People", "Animals & Nature", "Food & Drink", "Activity",
        "Travel & Places", "Objects", "Symbols", "Flags"
    )

    /** One representative emoji shown as each category's tab icon (same order as [GROUPS]). */
    val TAB_ICONS = listOf("😀", "🐻", "🍔", "⚽", "🚗", "💡", "🔣", "🏁")

    /**
     * Set only in the main-thread post, together with clearing loading. Once non-null, every later
     * load returns this list directly.
     */
    @Volatile private var cache: List<EmojiItem>? = null
    private var loading = false
    private val waiting = mutableListOf<(List<EmojiItem>) -> Unit>()

    /** Build the glyph-safe catalog on a background thread, once; reuse it afterwards. Callbacks
     *  are delivered on the main thread. */
    fun load(ctx: Context, done: (List<EmojiItem>) -> Unit) {
        // On a cache hit the callback runs synchronously on the caller's thread, before load
        // returns.
        cache?.let { done(it); return }
        // Calls made while the thread is still running are queued and all receive the same list.
        waiting.add(done)
        if (loading) return
        loading = true
        val app = ctx.applicationContext
        Thread {
            val out = mutableListOf<EmojiItem>()
            // A glyph counts if either paint can draw it: one uses the bundled font when EmojiFont
            // returns one, the other the default typeface.
            val bundled = Paint()
            val sys = Paint()
            EmojiFont.get(app)?.let { bundled.typeface = it }
            // bufferedReader + useLines: stream the lines instead of allocating an
            // array of every line first; entries neither paint can render are dropped.
            try {
                // Columns are sort key, glyph, group, name and keywords, then an optional skin-tone
                // template. If opening or reading the asset fails, what was parsed so far is still
                // cached and delivered, possibly empty.
                app.assets.open("emoji.tsv").bufferedReader().useLines { lines ->
                    for (line in lines) {
                        val p = line.split('\t')
                        if (p.size < 5) continue
                        val glyph = p[1]
                        var ok = true
                        // If hasGlyph throws, ok stays true and the entry is kept.
                        try { ok = bundled.hasGlyph(glyph) || sys.hasGlyph(glyph) } catch (_: Throwable) {}
                        if (!ok) continue
                        out += EmojiItem(
                            neutral = glyph,
                            template = p.getOrElse(5) { "" },
                            group = GROUPS.indexOf(p[2]),
                            name = p[3],
                            words = (p[3] + " " + p[4]).lowercase(Locale.ROOT)
                        )
                    }
                }
            } catch (_: Exception) {}
            Handler(Looper.getMainLooper()).post {
                cache = out; loading = false
                // The queue is copied and cleared before any callback runs.
                val w = waiting.toList(); waiting.clear()
                w.forEach { it(out) }
            }
        }.start()
    }

    /** Search the catalog (multi-term, case-insensitive, best matches first). Returns [] for an
     *  empty query. [all] should be the [load]-provided list. */
    fun search(all: List<EmojiItem>, query: String, limit: Int = 160): List<EmojiItem> {
        // Splits on spaces only, and runs of spaces leave empty pieces, which are dropped. A tab
        // stays inside a term.
        val terms = query.lowercase(Locale.ROOT).trim().split(' ').filter { it.isNotEmpty() }
        if (terms.isEmpty()) return emptyList()
        // Every term must occur in [words]. Per term: name prefix scores 0, a match at the
        // start of a word scores 1, any other substring scores 3; lowest total ranks first.
        val scored = mutableListOf<Pair<EmojiItem, Int>>()
        for (e in all) {
            var total = 0
            var ok = true
            for (t in terms) {
                // Only the first occurrence is scored. In "cat at", "at" is found inside "cat" and
                // scores 3, not 1.
                val idx = e.words.indexOf(t)
                if (idx < 0) { ok = false; break }
                total += when {
                    e.nameLower.startsWith(t) -> 0
                    idx == 0 || e.words[idx - 1] == ' ' -> 1
                    else -> 3
                }
            }
            if (ok) scored.add(e to total)
        }
        // sortBy is stable, so equal totals keep catalog order. The query "red heart" on the name
        // "red heart" totals 0 + 1 = 1.
        scored.sortBy { it.second }
        return scored.take(limit).map { it.first }
    }
}
