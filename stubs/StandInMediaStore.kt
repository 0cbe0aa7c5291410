/*
 * Stand-in: MediaStore（Robolectric にはメディアプロバイダーが無い）。authority "media" の小さな
 * ContentProvider で、insert は自前のフォルダーに新しいファイルを作ってその uri を返し、openFile は
 * そのファイルを開き、update は IS_PENDING を覚え、delete はファイルを消す。起動とテストが登録する。
 */
package com.pelbetor.ovlink.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class StandInMediaStore : ContentProvider() {
    private val dir by lazy { File(context!!.filesDir, "media-standin").apply { mkdirs() } }
    private var nextId = 1L

    /** 各エントリの表示名と IS_PENDING。 */
    class Entry(val name: String, @Volatile var pending: Int)
    val entries = ConcurrentHashMap<Long, Entry>()

    fun file(id: Long) = File(dir, id.toString())
    private fun file(uri: Uri) = file(ContentUris.parseId(uri))

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = synchronized(this) { nextId++ }
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "$id"
        entries[id] = Entry(name, values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) ?: 0)
        val u = ContentUris.withAppendedId(uri, id)
        file(u).createNewFile()
        return u
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val e = entries[ContentUris.parseId(uri)] ?: return 0
        // The selection and every column except IS_PENDING are ignored.
        values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING)?.let { e.pending = it }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        entries.remove(ContentUris.parseId(uri)) ?: return 0
        file(uri).delete()
        return 1
    }

    /**
     * Queries always return null and every entry reports video/mp4 whatever was inserted, whereas
     * the real MediaStore returns a cursor and each item's own MIME type.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String = "video/mp4"

    companion object {
        fun register(): StandInMediaStore = Robolectric.setupContentProvider(StandInMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
