// Stand-in for the phone's download service: Robolectric shadows of DownloadManager and its Request,
// listed in robolectric.properties. enqueue really copies the request's URL (file:, or http: on
// loopback; the Request stand-in takes both) into its destination, and query reports the columns
// MainActivity reads.
package phone

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.io.IOException
import java.net.URL

@Implements(DownloadManager::class)
class DownloadManagerShadow {
    private class Download(val id: Long, val localUri: String, val status: Int, val reason: Int, val size: Long)

    private val downloads = ArrayList<Download>()
    private var lastId = 0L

    @Implementation
    fun enqueue(request: DownloadManager.Request): Long {
        val destination = field<Uri>(request, "mDestinationUri")
        val file = File(destination.path!!)
        val download = try {
            val size = URL(field<Uri>(request, "mUri").toString()).openStream().use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            Download(++lastId, destination.toString(), DownloadManager.STATUS_SUCCESSFUL, 0, size)
        } catch (e: IOException) {
            Download(++lastId, destination.toString(), DownloadManager.STATUS_FAILED, DownloadManager.ERROR_UNKNOWN, -1)
        }
        downloads += download
        return download.id
    }

    @Implementation
    fun remove(vararg ids: Long): Int = ids.count { id -> downloads.removeIf { it.id == id } }

    @Implementation
    fun query(query: DownloadManager.Query): Cursor {
        val ids = field<LongArray?>(query, "mIds")
        val cursor = MatrixCursor(arrayOf(DownloadManager.COLUMN_ID, DownloadManager.COLUMN_LOCAL_URI,
            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
        for (d in downloads) if (ids == null || d.id in ids) {
            cursor.addRow(arrayOf<Any>(d.id, d.localUri, d.status, d.reason, maxOf(d.size, 0), d.size))
        }
        return cursor
    }
}

/** The phone's Request keeps any URL, so that the download service above can take a file: URL. */
@Implements(DownloadManager.Request::class)
class DownloadRequestShadow {
    @RealObject
    private lateinit var request: DownloadManager.Request

    @Implementation
    fun __constructor__(uri: Uri) {
        declared(request, "mUri").set(request, uri)
    }
}

private fun declared(owner: Any, name: String) =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

@Suppress("UNCHECKED_CAST")
private fun <T> field(owner: Any, name: String): T = declared(owner, name).get(owner) as T
