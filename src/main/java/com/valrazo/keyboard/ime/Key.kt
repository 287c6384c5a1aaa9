package com.valrazo.keyboard.ime

/** A key cap. weight = relative width within its row. */
class Key(
    val type: KeyType,
    val label: String = "",     // main label
    val weight: Float = 1f,
    val alts: String = "",      // long-press popup characters
    val hint: String = "",      // small corner hint
)
