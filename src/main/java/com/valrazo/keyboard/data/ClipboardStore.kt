package com.valrazo.keyboard.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Clipboard history with two retention classes: a capped "recent" ring of copied
 * text, and a pinned collection the user keeps. JSON in SharedPreferences,
 * re-read on every access.
 */
class ClipboardStore(context: Context) {

    private val sp = context.applicationContext.getSharedPreferences("nextkey_clips", Context.MODE_PRIVATE)
    private val items = mutableListOf<ClipItem>()

    init { load() }

    private fun load() {
        items.clear()
        try {
            // A missing or corrupt JSON blob leaves the list empty. A bad entry stops loading
            // there, but entries read before it are kept.
            val arr = JSONArray(sp.getString("items", "[]"))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // "p" and "ts" are optional. A missing pin reads as false, and a missing time
                // reads as 0, which sorts last.
                items.add(ClipItem(o.getString("t"), o.optBoolean("p"), o.optLong("ts")))
            }
        } catch (_: Exception) {
        }
    }

    /** Pinned first, then most recently copied. */
    fun list(): List<ClipItem> {
        load()
        return items.sortedWith(compareByDescending<ClipItem> { it.pinned }.thenByDescending { it.time })
    }

    /** Record a copied string. Dedups (keeping its pin), enforces a recent-history cap. */
    fun add(text: String) {
        // Reload first so entries saved by another instance since the last read are not
        // overwritten.
        load()
        val t = text.trim()
        // Blank text or text over 2000 characters after trimming is dropped without saving.
        if (t.isEmpty() || t.length > 2000) return
        val existing = items.firstOrNull { it.text == t }
        if (existing != null) items.remove(existing)
        // Copying the same text again moves it to the top with a fresh time and keeps its pin.
        items.add(ClipItem(t, existing?.pinned ?: false, System.currentTimeMillis()))

        val recentCap = 40
        val recents = items.filter { !it.pinned }.sortedByDescending { it.time }
        // Only unpinned items count toward the cap: with 41 recents, the oldest one goes. Pinned
        // items are never evicted.
        if (recents.size > recentCap) items.removeAll(recents.drop(recentCap).toSet())
        save()
    }

    fun togglePin(item: ClipItem) {
        load()
        // Matching is by text, which add keeps unique, so a stale copy of the item still finds its
        // entry.
        val idx = items.indexOfFirst { it.text == item.text }
        if (idx < 0) return
        items[idx] = items[idx].copy(pinned = !items[idx].pinned)
        save()
    }

    fun remove(item: ClipItem) {
        load()
        items.removeAll { it.text == item.text }
        save()
    }

    /** Wipe the recent ring; pinned items survive. */
    fun clearUnpinned() {
        load()
        items.removeAll { !it.pinned }
        save()
    }

    private fun save() {
        val arr = JSONArray()
        items.forEach { arr.put(JSONObject().put("t", it.text).put("p", it.pinned).put("ts", it.time)) }
        // Written synchronously with commit().
        sp.edit().putString("items", arr.toString()).commit()
    }
}
