package com.valrazo.keyboard.ui

/**
 * A pin or delete button appears only when its callback is non-null.
 */
class PanelRow(
    val title: String,
    val sub: String? = null,
    val pinned: Boolean? = null,
    val onClick: () -> Unit,
    val onPin: (() -> Unit)? = null,
    val onDelete: (() -> Unit)? = null,
)
