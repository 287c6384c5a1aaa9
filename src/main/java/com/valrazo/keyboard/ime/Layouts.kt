/*
 * Builds keyboard grids as lists of rows of keys: a letter layout, three symbol pages and a
 * numeric pad, with some keys chosen by the field kind. Letter keys take long-press alternates
 * from ALTS and symbol keys from SYM_ALTS, looked up by label. When the letter layout has no
 * number row, its top row shows digit hints, and the first ALTS character of each top-row letter
 * is that digit. No state is kept, so each call builds a new grid.
 */
package com.valrazo.keyboard.ime

object Layouts {

    // Alternate characters per letter key.
    private val ALTS: Map<String, String> = mapOf(
        "q" to "1", "w" to "2",
        "e" to "3èéêëēę", "r" to "4ř",
        "t" to "5þ", "y" to "6ýÿ", "u" to "7ùúûüū",
        "i" to "8ìíîïī",
        "o" to "9òóôöõøœ", "p" to "0",
        "a" to "àáâäæãåā",
        "s" to "ßśš", "d" to "ð", "g" to "ğ",
        "l" to "ł", "z" to "žźż",
        "c" to "çćč", "n" to "ñń", "." to ",?!:;…"
    )

    /**
     * Long-press alternates for symbol keys; a label missing here gets no alternates.
     */
    private val SYM_ALTS: Map<String, String> = mapOf(
        "$" to "¢£€¥₹", "%" to "‰℅",
        "-" to "–—_·", "+" to "±",
        "(" to "[{<", ")" to "]}>", "/" to "\\|",
        "*" to "★†‡", "\"" to "“”„«»", "'" to "‘’‚‹›", "!" to "¡",
        "?" to "¿‽", "&" to "§",
        "#" to "№", "=" to "≠≈∞", "_" to "‾",
        ":" to ";", ";" to ":", "@" to "©",
        "~" to "≈", "`" to "´", "|" to "¦",
        "•" to "○●□■", "√" to "∛", "π" to "Π",
        "÷" to "/", "×" to "*", "§" to "¶",
        "∆" to "∇", "£" to "₤",
        "€" to "₹", "¥" to "元",
        "^" to "ˇ", "°" to "′″",
        "<" to "≤«", ">" to "≥»",
        "{" to "[("
    )

    /**
     * Alternates are looked up by the exact label, so only lowercase letters and "." find an
     * entry, and any other label gets an empty string.
     */
    private fun ch(c: String, hint: String = "") = Key(KeyType.CHAR, c, weight = 1f, alts = ALTS[c].orEmpty(), hint = hint)

    private fun letters(chars: String, hints: Boolean): List<Key> =
        chars.map { c ->
            val hint = if (hints && "qwertyuiop".contains(c)) "1234567890"["qwertyuiop".indexOf(c)].toString() else ""
            ch(c.toString(), hint)
        }

    // Smart keys baked into the bottom row, adapted to the field.
    fun qwerty(kind: FieldKind, numberRow: Boolean): List<List<Key>> {
        val rows = mutableListOf<List<Key>>()
        if (numberRow) {
            rows.add("1234567890".map { Key(KeyType.CHAR, it.toString()) })
        }
        // With a number row the top letters are rebuilt without hints, and the leading digit is
        // dropped from their alternates because the digit already has its own key: "e" keeps
        // "èéêëēę" and "q" is left with none.
        rows.add(letters("qwertyuiop", !numberRow).map { if (numberRow) Key(KeyType.CHAR, it.label, weight = 1f, alts = ALTS[it.label]?.drop(1).orEmpty(), hint = "") else it })
        // Two half-width spacers centre the nine keys, so the row's weights add up to 10, matching
        // the ten-key row above.
        rows.add(listOf(Key(KeyType.SPACER, weight = 0.5f)) + letters("asdfghjkl", false) + Key(KeyType.SPACER, weight = 0.5f))
        // Shift and delete at 1.5 each plus seven letters also add up to 10.
        rows.add(listOf(Key(KeyType.SHIFT, weight = 1.5f)) + letters("zxcvbnm", false) + Key(KeyType.DELETE, weight = 1.5f))
        // On email fields the extra key is "@" and on URI fields it is "/", both without
        // alternates because ALTS has neither. Other fields get a comma whose alternates are
        // punctuation.
        val smart = when (kind) {
            FieldKind.EMAIL -> ch("@")
            FieldKind.URI -> ch("/")
            else -> Key(KeyType.CHAR, ",", weight = 1f, alts = ",;:'\"")
        }
        // Weights 1.5 + 1 + 1 + 4 + 1 + 1.5 also add up to 10.
        rows.add(listOf(
            Key(KeyType.SYMBOLS, "?123", 1.5f), smart,
            Key(KeyType.EMOJI, weight = 1f), Key(KeyType.SPACE, weight = 4f), ch("."), Key(KeyType.ENTER, weight = 1.5f)
        ))
        return rows
    }

    private fun sym(chars: List<String>) = chars.map { Key(KeyType.CHAR, it, weight = 1f, alts = SYM_ALTS[it].orEmpty()) }

    /**
     * Matches the three cases handled in symbols.
     */
    const val SYMBOL_PAGES = 3

    fun symbols(page: Int): List<List<Key>> {
        val nums = "1234567890".map { Key(KeyType.CHAR, it.toString()) }
        val bottom = listOf(
            Key(KeyType.ABC, "ABC", 1.5f), Key(KeyType.CHAR, ",", 1f), Key(KeyType.EMOJI),
            Key(KeyType.SPACE, weight = 4f), Key(KeyType.CHAR, "."), Key(KeyType.ENTER, weight = 1.5f)
        )
        // The page key shows the current page counted from one, so page 0 shows "1".
        val label = (page + 1).toString()
        // Any page other than 0 or 1, including negative values or values of 3 and above, gives
        // the third page.
        return when (page) {
            0 -> listOf(nums, sym("@ # $ _ & - + ( ) /".split(' ')), listOf(Key(KeyType.SYM_PAGE, label, 1.5f)) + sym("* \" ' : ; ! ?".split(' ')) + Key(KeyType.DELETE, weight = 1.5f), bottom)
            1 -> listOf(nums, sym("~ ` | • √ π ÷ × § ∆".split(' ')), listOf(Key(KeyType.SYM_PAGE, label, 1.5f)) + sym("£ € ¥ ^ ° = %".split(' ')) + Key(KeyType.DELETE, weight = 1.5f), bottom)
            else -> listOf(nums, sym("{ } [ ] < > \\ © ® ™".split(' ')), listOf(Key(KeyType.SYM_PAGE, label, 1.5f)) + sym("¢ ¶ ✓ … ¡ ¿ ·".split(' ')) + Key(KeyType.DELETE, weight = 1.5f), bottom)
        }
    }

    fun numpad(kind: FieldKind): List<List<Key>> {
        fun k(s: String) = Key(KeyType.CHAR, s, 1f)
        // Phone fields replace "-", ".", "," and "/" with "+", "*", "#" and "(".
        val phone = kind == FieldKind.PHONE
        return listOf(
            listOf(k("1"), k("2"), k("3"), Key(KeyType.DELETE)),
            listOf(k("4"), k("5"), k("6"), k(if (phone) "+" else "-")),
            listOf(k("7"), k("8"), k("9"), k(if (phone) "*" else ".")),
            listOf(k(if (phone) "#" else ","), k("0"), k(if (phone) "(" else "/"), Key(KeyType.ENTER))
        )
    }
}
