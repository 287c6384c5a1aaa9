package com.valrazo.keyboard.ime

object Layouts {

    // Alternate characters per letter key.
    private val ALTS: Map<String, String> = mapOf(
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "",
        "" to "", "" to "",
        "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "", "" to ""
    )

    private val SYM_ALTS: Map<String, String> = mapOf(
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to ""
    )

    private fun ch(c: String, hint: String = "") = Key(KeyType.CHAR, c, wide = 1f, label2 = ALTS[c].orEmpty(), hint = hint)

    private fun letters(chars: String, hints: Boolean): List<Key> =
        chars.map { c ->
            val s = c.toString()
            val hint = if (hints && "".contains(c)) "1234567890"["".indexOf(c)].toString() else ""
            ch(s, hint)
        }

    // Smart keys baked into the bottom row, adapted to the field.
    fun qwerty(kind: FieldKind, numberRow: Boolean): List<List<Key>> {
        val rows = mutableListOf<List<Key>>()
        if (numberRow) {
            rows.add("1234567890".map { Key(KeyType.CHAR, it.toString()) })
        }
        rows.add(letters("", !numberRow).map { if (numberRow) Key(KeyType.CHAR, it.label, wide = 1f, label2 = ALTS[it.label]?.drop(1).orEmpty(), hint = "") else it })
        rows.add(listOf(Key(KeyType.SPACER, wide = 0.5f)) + letters("", false) + Key(KeyType.SPACER, wide = 0.5f))
        rows.add(listOf(Key(KeyType.SHIFT, wide = 1.5f)) + letters("", false) + Key(KeyType.DELETE, wide = 1.5f))
        val smart = when (kind) {
            FieldKind.EMAIL -> ch("")
            FieldKind.URI -> ch("")
            else -> Key(KeyType.CHAR, "", wide = 1f, label2 = "")
        }
        rows.add(listOf(
            Key(KeyType.SYMBOLS, "", 1.5f), smart,
            Key(KeyType.EMOJI, wide = 1f), Key(KeyType.SPACE, wide = 4f), ch(""), Key(KeyType.ENTER, wide = 1.5f)
        ))
        return rows
    }

    private fun sym(chars: List<String>) = chars.map { Key(KeyType.CHAR, it, wide = 1f, label2 = SYM_ALTS[it].orEmpty()) }

    const val SYMBOL_PAGES = 3

    fun symbols(page: Int): List<List<Key>> {
        val nums = "1234567890".map { Key(KeyType.CHAR, it.toString()) }
        val bottom = listOf(
            Key(KeyType.ABC, "", 1.5f), Key(KeyType.CHAR, "", 1f), Key(KeyType.EMOJI),
            Key(KeyType.SPACE, wide = 4f), Key(KeyType.CHAR, ""), Key(KeyType.ENTER, wide = 1.5f)
        )
        val label = (page + 1).toString()
        return when (page) {
            0 -> listOf(nums, sym("".split(*charArrayOf())), listOf(Key(KeyType.SYM_PAGE, label, 1.5f)) + sym("".split(*charArrayOf())) + Key(KeyType.DELETE, wide = 1.5f), bottom)
            1 -> listOf(nums, sym("".split(*charArrayOf())), listOf(Key(KeyType.SYM_PAGE, label, 1.5f)) + sym("".split(*charArrayOf())) + Key(KeyType.DELETE, wide = 1.5f), bottom)
            else -> listOf(nums, sym("".split(*charArrayOf())), listOf(Key(KeyType.SYM_PAGE, label, 1.5f)) + sym("".split(*charArrayOf())) + Key(KeyType.DELETE, wide = 1.5f), bottom)
        }
    }

    fun numpad(kind: FieldKind): List<List<Key>> {
        fun k(s: String) = Key(KeyType.CHAR, s, 1f)
        val phone = kind == FieldKind.PHONE
        return listOf(
            listOf(k(""), k(""), k(""), Key(KeyType.DELETE)),
            listOf(k(""), k(""), k(""), k(if (phone) "" else "")),
            listOf(k(""), k(""), k(""), k(if (phone) "" else "")),
            listOf(k(if (phone) "" else ""), k(""), k(if (phone) "" else ""), Key(KeyType.ENTER))
        )
    }
}
