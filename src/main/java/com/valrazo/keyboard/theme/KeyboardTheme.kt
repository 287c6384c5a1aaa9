/*
 * Holds one keyboard colour scheme as packed ARGB ints, with a built-in list of five schemes that
 * can be looked up by id. Each hex literal above Int.MAX_VALUE is typed as a Long in Kotlin, so
 * toInt() is needed; it keeps the low 32 bits, which makes fully opaque colours negative Ints
 * without changing their channels. Only the light scheme sets isLight; the rest keep the default
 * of false.
 */
package com.valrazo.keyboard.theme

/** A complete colour set for the keyboard UI. */
data class KeyboardTheme(
    val id: String,
    val name: String,
    val bgTop: Int,            // keyboard background gradient top
    val bgBottom: Int,         // gradient bottom
    val key: Int,              // key fill
    val keyPressed: Int,
    val func: Int,             // function key fill
    val text: Int,             // key label colour
    val hint: Int,
    val accent: Int,
    val accentText: Int,
    val popupBg: Int,
    val popupText: Int,
    val isLight: Boolean = false
) {
    /**
     * The shared list and lookup live in the companion, so every caller sees the same immutable
     * scheme instances.
     */
    companion object {
        /**
         * Order matters: the first entry is the fallback for unknown ids, so moving another scheme
         * to the front changes what byId returns on a miss.
         */
        val ALL = listOf(
            KeyboardTheme("dark", "Dark (Gboard style)",
                bgTop = 0xFF2A2229.toInt(), bgBottom = 0xFF141417.toInt(),
                key = 0xFF5C5C61.toInt(), keyPressed = 0xFF84848A.toInt(),
                func = 0xFF2E2E32.toInt(), text = 0xFFEDEDED.toInt(),
                hint = 0xFFC4C4C8.toInt(), accent = 0xFF5B9BF5.toInt(),
                accentText = 0xFFFFFFFF.toInt(), popupBg = 0xFF8A8A90.toInt(),
                popupText = 0xFFFFFFFF.toInt()),

            KeyboardTheme("amoled", "AMOLED Black",
                bgTop = 0xFF000000.toInt(), bgBottom = 0xFF000000.toInt(),
                key = 0xFF1C1C1E.toInt(), keyPressed = 0xFF3A3A3E.toInt(),
                func = 0xFF0C0C0D.toInt(), text = 0xFFFFFFFF.toInt(),
                hint = 0xFF8E8E93.toInt(), accent = 0xFF5B9BF5.toInt(),
                accentText = 0xFFFFFFFF.toInt(), popupBg = 0xFF3A3A3E.toInt(),
                popupText = 0xFFFFFFFF.toInt()),

            KeyboardTheme("light", "Light",
                bgTop = 0xFFE9EBEF.toInt(), bgBottom = 0xFFDDE0E6.toInt(),
                key = 0xFFFFFFFF.toInt(), keyPressed = 0xFFC9CDD4.toInt(),
                func = 0xFFC4C9D1.toInt(), text = 0xFF1F1F23.toInt(),
                hint = 0xFF6B6F76.toInt(), accent = 0xFF1A73E8.toInt(),
                accentText = 0xFFFFFFFF.toInt(), popupBg = 0xFFFFFFFF.toInt(),
                popupText = 0xFF1F1F23.toInt(), isLight = true),

            KeyboardTheme("ocean", "Ocean gradient",
                bgTop = 0xFF15323F.toInt(), bgBottom = 0xFF0B1B24.toInt(),
                key = 0xFF3A6272.toInt(), keyPressed = 0xFF5C8EA0.toInt(),
                func = 0xFF1D3F4E.toInt(), text = 0xFFEAF6FA.toInt(),
                hint = 0xFFA9CCD8.toInt(), accent = 0xFF00C2A8.toInt(),
                accentText = 0xFF00221D.toInt(), popupBg = 0xFF5C8EA0.toInt(),
                popupText = 0xFFFFFFFF.toInt()),

            KeyboardTheme("sunset", "Sunset gradient",
                bgTop = 0xFF4A2271.toInt(), bgBottom = 0xFF8A3A5C.toInt(),
                key = 0xFF7A4B93.toInt(), keyPressed = 0xFFA874C2.toInt(),
                func = 0xFF4D2A6B.toInt(), text = 0xFFFFF3F0.toInt(),
                hint = 0xFFE2C4E8.toInt(), accent = 0xFFFFAF7B.toInt(),
                accentText = 0xFF3A1A20.toInt(), popupBg = 0xFFA874C2.toInt(),
                popupText = 0xFFFFFFFF.toInt()))

        /**
         * Linear search on id where the first match wins if ids repeat; an id with no match, such
         * as a saved name no longer in the list, yields the first entry, so callers never get
         * null.
         */
        fun byId(id: String) = ALL.firstOrNull { it.id == id } ?: ALL[0]
    }
}
