/*
 * Shares files from the app's cache directory with other apps as read-only content URIs, keyed
 * only by the URI's last path segment. fileFor turns that segment into a File, and openFile and
 * getType rely on it. Bad names and missing files throw FileNotFoundException. Query, insert,
 * delete and update are inert.
 */
package com.meldafen.clipsync

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

/**
 * 把缓存目录里的文件通过 content:// 只读共享给别的 app。
 */
class ClipImageProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    private fun fileFor(uri: Uri): File {
        val ctx = context ?: throw FileNotFoundException("no context")
        val name = uri.lastPathSegment ?: throw FileNotFoundException("bad uri")
        // lastPathSegment is already decoded, so an encoded slash shows up here, and rejecting it
        // together with ".." keeps the lookup directly inside cacheDir.
        if (name.contains("/") || name.contains("..")) throw FileNotFoundException("bad name")
        val f = File(ctx.cacheDir, name)
        if (!f.exists()) throw FileNotFoundException("gone")
        return f
    }

    /**
     * The requested mode is ignored and the file is always opened read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String {
        // For example "clip.jpg" gives "jpg" and "image/jpeg", while a name with no dot gives an
        // empty extension, no match and "image/png".
        val ext = uri.lastPathSegment?.substringAfterLast('.', "") ?: ""
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "image/png"
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ): Int = 0
}
