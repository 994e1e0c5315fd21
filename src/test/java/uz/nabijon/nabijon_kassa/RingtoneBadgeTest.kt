/*
 * Covers two channels of MainActivity. On "nabijon/ringtone", the default ringtone must loop on
 * one MediaPlayer, and that player must be released when another is started, when it fails to
 * open, or when the activity ends. The create listener collects the players so their shadow states
 * can be checked. On "uz.nabijon/badge", set with a zero or missing count must clear the tray but
 * spare ongoing, call and foreground-service notifications.
 */
package uz.nabijon.nabijon_kassa

import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import uz.nabijon.nabijon_kassa.Start.Companion.send

@RunWith(RobolectricTestRunner::class)
class RingtoneBadgeTest {
    private val controller = Start.launch()
    private val app = controller.get()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val players = ArrayList<MediaPlayer>()
    private val ringtone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))

    init {
        // Initializers run in order, so this is registered after launch and collects only the
        // players made by later calls, in creation order.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    private fun MediaPlayer.state() = shadowOf(this).state

    private fun ring(method: String) = app.send("nabijon/ringtone", method).toString()

    @Test
    fun theDefaultRingtoneLoopsUntilStop() {
        assertEquals("success true", ring("playDefault"))
        val player = players.single()
        assertEquals(State.STARTED, player.state())
        assertTrue(player.isLooping)
        assertEquals(ringtone, shadowOf(player).dataSource)

        assertEquals("success true", ring("stop"))
        assertEquals(State.END, player.state())
    }

    @Test
    fun aSecondRingtoneReleasesTheFirst() {
        ring("playDefault")
        ring("playDefault")
        // The first player must be released (END) before the second is STARTED.
        assertEquals(listOf(State.END, State.STARTED), players.map { it.state() })
    }

    @Test
    fun aRingtoneThatCannotBeOpenedIsReleased() {
        // Any MediaPlayer given this data source now throws the IOException, whose message follows
        // the code "ringtone" in the error reply.
        ShadowMediaPlayer.addException(ringtone, IOException("unreadable"))
        assertEquals("error ringtone unreadable", ring("playDefault"))
        assertEquals(State.END, players.single().state())
    }

    @Test
    fun theActivitysEndStopsTheRingtone() {
        ring("playDefault")
        // Takes the activity to the end of its life; by then its player must be released.
        controller.pause().stop().destroy()
        assertEquals(State.END, players.single().state())
    }

    private fun tray() {
        // Ids 0 to 3 are a plain notification, an ongoing one, a call one, and one given the
        // foreground-service flag after build.
        val kinds = listOf<Notification.Builder.() -> Unit>({}, { setOngoing(true) },
            { setCategory(Notification.CATEGORY_CALL) }, {})
        kinds.forEachIndexed { id, kind ->
            val n = Notification.Builder(app, BildirishnomaKanali.ID).setSmallIcon(R.mipmap.ic_launcher)
                .apply(kind).build()
            if (id == 3) n.flags = n.flags or Notification.FLAG_FOREGROUND_SERVICE
            nm.notify(id, n)
        }
    }

    private fun badge(vararg arguments: Pair<String, Any?>) = app.send("uz.nabijon/badge", "set", *arguments).toString()

    private fun active() = nm.activeNotifications.map { it.id }.sorted()

    @Test
    fun zeroClearsAllButOngoingForegroundAndCallNotifications() {
        tray()
        assertEquals("success null", badge("count" to 0))
        assertEquals(listOf(1, 2, 3), active())
    }

    @Test
    fun otherCountsLeaveTheTrayAndAMissingCountClears() {
        tray()
        badge("count" to 3)
        assertEquals(listOf(0, 1, 2, 3), active())
        // With no count argument, the call must act as a count of zero.
        badge()
        assertEquals(listOf(1, 2, 3), active())
        assertEquals("notImplemented", app.send("uz.nabijon/badge", "nosuch").toString())
    }
}
