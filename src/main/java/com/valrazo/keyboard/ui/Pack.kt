package com.valrazo.keyboard.ui

/**
 * theme is a name string such as "light" or "dark", not a KeyboardTheme.
 */
internal class Pack(val name: String, val theme: String, val bg: Int, val key: Int, val func: Int, val text: Int, val accent: Int, val alpha: Int, val roundness: Int, val font: Int, val animMask: Int, val animColor: Int)
