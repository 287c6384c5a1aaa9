package com.valrazo.keyboard.data

import android.content.ClipDescription
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import java.io.File

/**
 * Commits emoji as IMAGES via [InputConnection.commitContent] for editors that
 * accept PNG content. The emoji is rendered to a cached PNG and exposed as a
 * content URI under this app's `.emoji` authority, with read permission granted
 * to the receiver. Best-effort: returns false when unsupported or on any failure.
 */
object EmojiImage {
    const val DIR = "emoji_img"

    fun authority(ctx: Context): String = ctx.packageName + ".emoji"

    fun supported(info: EditorInfo?): Boolean {
        // InputContentInfo and commitContent need API 25.
        if (info == null || Build.VERSION.SDK_INT < 25) return false
        return mimeTypes(info).any { it == "image/png" || it == "image/*" }
    }

    private fun mimeTypes(info: EditorInfo): Array<String> {
        // The editor's contentMimeTypes field, looked up reflectively.
        runCatching {
            // Any reflection failure falls through to the extras lookup.
            val f = EditorInfo::class.java.getField("contentMimeTypes")
            val v = f.get(info) as? Array<String>
            // An empty array counts as absent, so the extras copy is still consulted.
            if (!v.isNullOrEmpty()) return v
        }
        // AndroidX EditorInfoCompat keeps a copy in extras.
        return info.extras?.getStringArray("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_MIME_TYPES")
            ?: emptyArray()
    }

    /** Render [emoji] to a cached PNG. */
    private fun render(ctx: Context, emoji: String): File {
        val dir = File(ctx.cacheDir, DIR).apply { mkdirs() }
        // Each code point in lowercase hex, joined by "_". For example, U+1F600 gives e_1f600.png.
        val key = emoji.codePoints().toArray()
            .joinToString("_") { Integer.toHexString(it) }  // safe filename
        val out = File(dir, "e_$key.png")
        // A zero-length file, such as one from an interrupted write, is rendered again.
        if (out.exists() && out.length() > 0) return out
        val size = 256
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            EmojiFont.get(ctx)?.let { typeface = it }
            // 256 × 0.78 ≈ 199.7 px.
            textSize = size * 0.78f
            // Shrink to fit only if the glyph cluster is wider than we reserved.
            measureText(emoji).takeIf { it > size * 0.94f }?.let { textSize *= size * 0.94f / it }
            textAlign = Paint.Align.CENTER
        }
        val fm = paint.fontMetrics
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyph box on
        // the bitmap's middle.
        canvas.drawText(emoji, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, paint)
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()
        return out
    }

    /** Commit [emoji] as a shared image. False if unsupported or on failure. */
    fun commit(ctx: Context, ic: InputConnection?, info: EditorInfo?, emoji: String): Boolean {
        if (ic == null || Build.VERSION.SDK_INT < 25 || !supported(info)) return false
        return runCatching {
            val f = render(ctx, emoji)
            // The URI path holds only the file name, not the cache directory.
            val uri = Uri.Builder().scheme("content").authority(authority(ctx))
                .appendPath(f.name).build()
            val ci = InputContentInfo(uri, ClipDescription("emoji", arrayOf("image/png")), null)
            // The read grant lets the receiving app open the URI. Any exception here returns
            // false.
            ic.commitContent(ci, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)
        }.getOrDefault(false)
    }
}
