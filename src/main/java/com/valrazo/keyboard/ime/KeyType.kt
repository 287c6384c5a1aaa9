package com.valrazo.keyboard.ime

/** What a key does; CHAR types its label, SPACER is an empty gap in a row. */
enum class KeyType { CHAR, SPACER, SHIFT, DELETE, SYMBOLS, ABC, SYM_PAGE, EMOJI, SPACE, ENTER }
