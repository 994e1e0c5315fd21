/*
 * Checks the notification channel "bildirishnoma" that starting MainActivity sets up. A fresh
 * start must create it with its name, high importance, vibration and a sound from the app's own
 * resources. A start that finds the channel already there must leave it as it was.
 */
package uz.nabijon.nabijon_kassa

import android.app.NotificationChannel
import android.app.NotificationManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BildirishnomaKanaliTest {
    @Test
    fun startMakesTheMainChannelWithItsSound() {
        val nm = Start.launch().get().getSystemService(NotificationManager::class.java)!!
        val kanal = nm.getNotificationChannel("bildirishnoma")
        assertEquals("Bildirishnomalar", kanal.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, kanal.importance)
        assertTrue(kanal.shouldVibrate())
        assertEquals("android.resource://uz.nabijon.nabijon_kassa/2131623936", kanal.sound.toString())
    }

    @Test
    fun aLaterStartLeavesTheExistingChannelAsItIs() {
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
        // Made before launch with a sound, name and importance that all differ from a fresh
        // start's, so any overwrite of the channel would fail one of the checks below.
        nm.createNotificationChannel(NotificationChannel("bildirishnoma", "Eski", NotificationManager.IMPORTANCE_LOW)
            .apply { setSound(Uri.parse("content://media/eski"), null) })
        Start.launch()
        val kanal = nm.getNotificationChannel("bildirishnoma")
        assertEquals("content://media/eski", kanal.sound.toString())
        assertEquals("Eski", kanal.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, kanal.importance)
    }
}
