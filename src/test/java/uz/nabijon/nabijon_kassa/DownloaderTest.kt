/*
 * Drives the "nabijon/downloader" channel against the download service shadow, which copies a
 * local file: URL at once, so a status read right after enqueue already sees the final state.
 * status returns the channel's map for a file name, or null when no download has that name. The
 * cases cover a full download with removal, picking among entries of the same name, an unreadable
 * source and malformed calls.
 */
package uz.nabijon.nabijon_kassa

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uz.nabijon.nabijon_kassa.Start.Companion.send
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = Start.launch().get()

    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        app.send("nabijon/downloader", method, *arguments)

    /**
     * Byte i is i.toByte(), so a 300-byte file wraps past 127; the checks look only at its length.
     */
    private fun source(size: Int) = tmp.newFile().apply { writeBytes(ByteArray(size) { it.toByte() }) }.toURI().toString()

    private fun status(fileName: String) = call("status", "fileName" to fileName).value as Map<*, *>?

    @Test
    fun enqueueThenStatusThenRemove() {
        val id = call("enqueue", "url" to source(300), "fileName" to "a.apk", "title" to "Yangi").value
        val status = status("a.apk")!!
        assertEquals(id, status["id"])
        assertEquals("done", status["state"])
        assertEquals(300L, status["downloaded"])
        assertEquals(300L, status["total"])
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.apk")
        assertEquals(file.path, status["path"])
        assertEquals(300L, file.length())

        assertEquals("success null", call("remove", "fileName" to "a.apk").toString())
        assertNull(status("a.apk"))
        assertFalse(file.exists())
    }

    @Test
    fun statusTakesTheNewestDownloadOfExactlyThatName() {
        val dm = app.getSystemService(DownloadManager::class.java)!!
        val ids = listOf(7, 9).map { size ->
            dm.enqueue(DownloadManager.Request(Uri.parse(source(size)))
                .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "a.apk"))
        }
        // "ba.apk" ends in the same letters as "a.apk", so a suffix match would wrongly pick it;
        // it is also the newest entry, with the highest id.
        call("enqueue", "url" to source(5), "fileName" to "ba.apk")
        // Of the two "a.apk" entries, made directly on the service, the one enqueued second is
        // expected.
        assertEquals(ids.last(), status("a.apk")!!["id"])
    }

    @Test
    fun aUrlThatCannotBeReadFails() {
        call("enqueue", "url" to File(tmp.root, "none.apk").toURI().toString(), "fileName" to "c.apk")
        assertEquals("failed", status("c.apk")!!["state"])
    }

    @Test
    fun missingArgumentsAndUnknownMethods() {
        // Without a url, the channel must answer with error code "downloader".
        val reply = call("enqueue", "fileName" to "a.apk")
        assertEquals("error", reply.kind)
        assertEquals("downloader", reply.value)
        assertEquals("notImplemented", call("nosuch").kind)
    }
}
