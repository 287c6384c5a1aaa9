/*
 * Lets other apps read the emoji PNGs cached in the app's emoji directory. A content URI's last
 * path segment is used as a file name inside that directory, and the file is opened read-only.
 * Every other provider operation is a no-op that reports nothing found or changed.
 */
package com.valrazo.keyboard.data

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves the PNGs that [EmojiImage] renders into cacheDir/emoji_img, read-only,
 * under content://<package>.emoji/<file name>, to the app an emoji image is sent to.
 */
class EmojiProvider : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri) = "image/png"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = File(File(context!!.cacheDir, EmojiImage.DIR), uri.lastPathSegment ?: "")
        // Anything that is not an existing regular file, including a directory, is reported as not
        // found rather than opened.
        if (!f.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
