/*
 * Holds the launch path that every test shares and a runner that replays scripted calls. launch
 * must come before anything that touches the media store or the default ringtone, since it
 * registers both before MainActivity is built.
 */
package uz.nabijon.nabijon_kassa

import android.media.RingtoneManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import phone.MediaStoreProvider
import java.io.File

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side from the file named by
 * -Dcalls, one `<channel> <method> [key=value ...]` a line (digits make an Int, `@path` the bytes of
 * that file, anything else a String), printing one reply a line.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val messenger = launch().get().flutterEngine.dartExecutor.binaryMessenger
        for (line in File(System.getProperty("calls")).readLines()) {
            val words = line.trim().split(Regex("\\s+"))
            if (words.size < 2) continue
            // Example: "ch m n=42 f=@/tmp/x s=hi" gives n → 42 as an Int, f → the bytes of /tmp/x
            // and s → "hi"; a repeated key keeps its last value.
            val arguments = words.drop(2).associate { word ->
                val (key, value) = word.split("=", limit = 2)
                key to when {
                    // Digits past Int's range, such as 3000000000, make toInt throw
                    // NumberFormatException.
                    value.matches(Regex("\\d+")) -> value.toInt()
                    value.startsWith("@") -> File(value.substring(1)).readBytes()
                    else -> value
                }
            }
            println(messenger.send(words[0], words[1], arguments))
        }
    }

    companion object {
        /** Sends one call on [channel] as the Dart side would, for the tests. */
        fun MainActivity.send(channel: String, method: String, vararg arguments: Pair<String, Any?>) =
            flutterEngine.dartExecutor.binaryMessenger.send(channel, method, mapOf(*arguments))

        /** Gives the phone its media store and default ringtone, then starts MainActivity. */
        fun launch(): ActivityController<MainActivity> {
            Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
            val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // ShadowMediaPlayer opens only data sources it has media info for; this gives the
            // default ringtone a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), ringtone),
                ShadowMediaPlayer.MediaInfo(1000, 0))
            // setup runs create through visible, so configureFlutterEngine has set the handlers
            // before any send.
            return Robolectric.buildActivity(MainActivity::class.java).setup()
        }
    }
}
