// Stand-in for Android's media store, which Robolectric lacks: a ContentProvider for authority "media"
// that keeps its rows in SQLite and each row's bytes in a file of its own. The start and the tests
// register it with Robolectric.setupContentProvider.
package phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
            "mime_type TEXT, relative_path TEXT, is_notification INTEGER, is_pending INTEGER)")
        return true
    }

    /**
     * The uri is ignored, so an item uri still gets every row, unlike Android's media store.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query("media", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow("media", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?): Int =
        db.update("media", values, "_id=?", arrayOf(uri.lastPathSegment))

    /**
     * The selection is ignored and the uri's last segment picks the row; Android's store applies
     * the selection.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        bytes(uri).delete()
        return db.delete("media", "_id=?", arrayOf(uri.lastPathSegment))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(bytes(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null

    private fun bytes(uri: Uri) = File(context!!.filesDir, "media_" + uri.lastPathSegment)
}
