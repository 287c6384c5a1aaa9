package com.valrazo.keyboard.data

/**
 * One emoji in the picker. [template] is the emoji with a literal `§` where a
 * skin tone goes, or empty when the emoji has no skin-tone variants.
 */
class EmojiItem(
    val neutral: String,
    val template: String,
    val group: Int,
    val name: String,
    val words: String,
) {
    // Lowercased name, precomputed for searching.
    val nameLower: String = name.lowercase()

    /** Neutral emoji followed by its five skin-tone variants. */
    fun variants(): List<String> {
        // No template gives an empty list rather than just the neutral emoji.
        if (template.isEmpty()) return emptyList()
        // replace fills every §, so a template with several tone slots gets the same tone in each.
        return listOf(neutral) + TONES.map { template.replace("§", it) }
    }

    companion object {
        val TONES = listOf("🏻", "🏼", "🏽", "🏾", "🏿")
    }
}
