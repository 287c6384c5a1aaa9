/*
 * Defines the toolbar tools, each with an icon, a label and whether it shows by default. It also
 * converts a tool list to and from a stored string. A blank string means the defaults and "-"
 * means no tools, so an empty list still survives a round trip.
 */
package com.valrazo.keyboard.ui

/** Toolbar tool items. */
enum class Tool(val icon: Icon, val label: String, val byDefault: Boolean = true) {
    CLIPBOARD(Icon.CLIPBOARD, "Clipboard"),
    SNIPPETS(Icon.NOTE, "Snippets"),
    EMOJI(Icon.EMOJI, "Emoji"),
    FLOATING(Icon.FLOATING, "Floating keyboard"),
    RESIZE(Icon.RESIZE, "Resize"),
    TRANSLATE(Icon.TRANSLATE, "Translate"),
    ONEHAND_L(Icon.ONEHAND_L, "One-handed left"),
    ONEHAND_R(Icon.ONEHAND_R, "One-handed right"),
    SETTINGS(Icon.SETTINGS, "Settings"),
    SELECT_ALL(Icon.SELECT_ALL, "Select all", false),
    COPY(Icon.COPY, "Copy", false),
    CUT(Icon.CUT, "Cut", false),
    PASTE(Icon.PASTE, "Paste", false),
    GLIDE(Icon.GLIDE, "Glide typing on/off", false),
    HIDE(Icon.HIDE, "Hide keyboard", false);

    companion object {
        fun defaults(): List<Tool> = entries.filter { it.byDefault }
        /** blank = defaults; "-" = none; otherwise comma-separated enum names (order = display order). */
        fun parse(s: String): List<Tool> = when {
            // Unknown or misspelled names are dropped, and repeated names keep their first
            // position; " COPY,FOO,COPY" parses to [COPY].
            s.isBlank() -> defaults()
            s == "-" -> emptyList()
            else -> s.split(',').mapNotNull { n -> entries.firstOrNull { it.name == n.trim() } }.distinct()
        }
        /**
         * An empty list is written as "-" because an empty string would parse back to the
         * defaults.
         */
        fun serialize(l: List<Tool>): String = if (l.isEmpty()) "-" else l.joinToString(",") { it.name }
    }
}
