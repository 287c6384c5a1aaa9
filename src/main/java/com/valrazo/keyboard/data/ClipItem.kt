package com.valrazo.keyboard.data

/** One clipboard entry. Unpinned items are a recent-history ring; pinned ones persist. */
data class ClipItem(val text: String, val pinned: Boolean, val time: Long)
