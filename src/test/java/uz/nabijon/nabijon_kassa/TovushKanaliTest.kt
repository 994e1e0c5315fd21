/*
 * Checks the "uz.nabijon/tovush" channel against the media store provider. saqla is expected to
 * store the bytes as a media row and make a notification channel whose sound is that row. royxat
 * is expected to list such channels, and ochir to remove both the channel and the row.
 */
package uz.nabijon.nabijon_kassa

import android.app.NotificationManager
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uz.nabijon.nabijon_kassa.Start.Companion.send

@RunWith(RobolectricTestRunner::class)
class TovushKanaliTest {
    private val app = Start.launch().get()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val media = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    /**
     * The id shape the channel accepts; the same id with uppercase letters is expected to be
     * rejected in anIdOutsideThePatternIsIgnored.
     */
    private val id = "t_0123456789ab"

    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        app.send("uz.nabijon/tovush", method, *arguments).value

    private fun saqla(fayl: String, nom: String, bayt: ByteArray) =
        call("saqla", "fayl" to fayl, "nom" to nom, "bayt" to bayt)

    private fun rows() = app.contentResolver.query(media, null, null, null, null)!!.use { it.count }

    private fun bytes(kanal: String) =
        app.contentResolver.openInputStream(nm.getNotificationChannel(kanal).sound)!!.use { it.readBytes() }

    @Test
    fun saveListAndDeleteASound() {
        saqla(id, "Kassa", byteArrayOf(1, 2, 3))
        assertEquals(listOf(id), call("royxat"))
        // The channel's name is the given name, preceded by a bell and a space.
        assertEquals("🔔 Kassa", nm.getNotificationChannel(id).name)
        assertArrayEquals(byteArrayOf(1, 2, 3), bytes(id))

        call("ochir", "fayl" to id)
        assertNull(nm.getNotificationChannel(id))
        assertEquals(0, rows())
        assertEquals(emptyList<String>(), call("royxat"))
    }

    @Test
    fun anIdOutsideThePatternIsIgnored() {
        saqla("t_0123456789AB", "Kassa", byteArrayOf(1))
        assertNull(nm.getNotificationChannel("t_0123456789AB"))
        assertEquals(0, rows())
    }

    @Test
    fun savingAgainReusesTheMediaRowAndReplacesTheChannel() {
        saqla(id, "Eski", byteArrayOf(1))
        saqla(id, "Yangi", byteArrayOf(2))
        assertEquals("🔔 Yangi", nm.getNotificationChannel(id).name)
        // The first bytes remain, because a second save reuses the row without rewriting its file,
        // even though the channel's name changes.
        assertArrayEquals(byteArrayOf(1), bytes(id))
        assertEquals(1, rows())
    }

    @Test
    fun listLeavesOutChannelsWithoutMediaAndOtherIds() {
        saqla(id, "Bir", byteArrayOf(1))
        saqla("t_ba9876543210", "Ikki", byteArrayOf(2))
        // Deleting the row also deletes its file, leaving the first id's channel pointing at
        // nothing, so royxat must leave that channel out.
        app.contentResolver.delete(nm.getNotificationChannel(id).sound, null, null)
        assertEquals(listOf("t_ba9876543210"), call("royxat"))
    }
}
