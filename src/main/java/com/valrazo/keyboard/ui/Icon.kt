/*
 * Names every glyph that Icons.draw can render; pairs such as PIN and PIN_ON share one shape and
 * differ only in whether it is filled.
 */
package com.valrazo.keyboard.ui

/**
 * Kind of icon drawn as simple vector paths (see [Icons]).
 */
enum class Icon {
    SHIFT, SHIFT_ON, CAPS, DELETE, RETURN, SEARCH, SEND, DONE, NEXT,
    EMOJI, MIC, GRID, CLIPBOARD, NOTE, PIN, PIN_ON, TRASH, SETTINGS,
    ONEHAND_L, ONEHAND_R, KEYBOARD, CLOSE, PALETTE, FLOATING,
    TRANSLATE, MINUS, PLUS, RESIZE, COPY, PASTE, CUT, SELECT_ALL,
    GLIDE, HIDE, CHECK
}
