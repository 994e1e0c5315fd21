/*
 * Bridges the Flutter side to Android through three method channels, one for APK downloads, one
 * for playing the phone ringtone and one for badge clearing. It also creates the base notification
 * channel and registers the sound channels as soon as the engine is configured. Ringtone playback
 * keeps one MediaPlayer in ringPlayer: playDefaultRingtone replaces it, and stopRingtone and
 * onDestroy release it. Downloads are identified by file name only: enqueue, status and remove all
 * find the DownloadManager entry through findId's match on the end of the local URI.
 */
package uz.nabijon.nabijon_kassa

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Environment
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterFragmentActivity() {

    // Telefonning qo'ng'iroq ohangini chalayotgan pleyer (to'xtatish uchun).
    private var ringPlayer: MediaPlayer? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Asosiy bildirishnoma kanalini (tovush bilan, bir marta) darhol yaratamiz.
        BildirishnomaKanali.yarat(this)

        // Bildirishnoma tovushlari uchun kanallar — har bir tovush o‘z kanalida.
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        TovushKanali.ulan(this, messenger)

        // Faylni DownloadManager orqali yuklab olish, holatini so'rash va o'chirish.
        MethodChannel(messenger, "nabijon/downloader")
            .setMethodCallHandler { call, result ->
                try {
                    when (call.method) {
                        "enqueue" -> {
                            // A missing required argument makes !! throw, and the catch below
                            // turns it into a "downloader" error result carrying the exception
                            // message.
                            val url = call.argument<String>("url")!!
                            val fileName = call.argument<String>("fileName")!!
                            val title = call.argument<String>("title") ?: "Yangilanish"
                            // Dart receives the Long id that DownloadManager assigns to the new
                            // request.
                            result.success(enqueue(url, fileName, title))
                        }
                        "status" -> {
                            val fileName = call.argument<String>("fileName")!!
                            // status yields null when no download matches or the row is gone, so
                            // Dart gets null rather than a map.
                            result.success(status(fileName))
                        }
                        "remove" -> {
                            val fileName = call.argument<String>("fileName")!!
                            remove(fileName)
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    result.error("downloader", e.message, null)
                }
            }

        // Jiringlash uchun telefon qo'ng'iroq ohangi.
        MethodChannel(messenger, "nabijon/ringtone").setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "playDefault" -> {
                        playDefaultRingtone()
                        result.success(true)
                    }
                    "stop" -> {
                        stopRingtone()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Playback failures from prepare or start reach Dart here, after the player has
                // been released.
                result.error("ringtone", e.message, null)
            }
        }

        // App icon badge: 0 o'tganda — notification tozalanadi (dot ham yo'qoladi).
        MethodChannel(messenger, "uz.nabijon/badge").setMethodCallHandler { call, result ->
            if (call.method == "set") {
                // Any exception is swallowed, so "set" always replies success(null), even when
                // clearing fails.
                try {
                    // A call without "count" defaults to 0 and so clears the tray. Any nonzero
                    // count changes nothing.
                    val count = call.argument<Int>("count") ?: 0
                    if (count == 0) clearNotifications()
                } catch (_: Exception) {
                }
                result.success(null)
            } else {
                result.notImplemented()
            }
        }
    }

    // Notification tray'ni tozalaydi (ongoing/qo'ng'iroq bildirishnomalarini
    // tegmaydi) — dot shu bilan yo'qoladi.
    private fun clearNotifications() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        for (sbn in nm.activeNotifications) {
            val n = sbn.notification
            // Flags are bit masks, so each test checks one bit. A notification with any of the
            // three markers is kept.
            val ongoing = (n.flags and Notification.FLAG_ONGOING_EVENT) != 0
            val fgs     = (n.flags and Notification.FLAG_FOREGROUND_SERVICE) != 0
            val call    = n.category == Notification.CATEGORY_CALL
            // Cancelling needs both tag and id, because a notification posted with a tag is not
            // matched by its id alone.
            if (!ongoing && !fgs && !call) nm.cancel(sbn.tag, sbn.id)
        }
    }

    private fun playDefaultRingtone() {
        // Stops and releases any earlier player first, so at most one ringtone plays and no player
        // is leaked.
        stopRingtone()
        // Telefon sozlamalarida tanlangan qo'ng'iroq ohangi URI'si,
        // bo'lmasa standart qo'ng'iroq ohangi.
        var uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // With no ringtone URI at all, nothing plays, yet the handler still replies true.
        if (uri == null) return
        // ringPlayer is assigned only if the whole apply block succeeds. On a rethrow it stays
        // null, as stopRingtone left it.
        ringPlayer = MediaPlayer().apply {
            try {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build()
                )
                setDataSource(this@MainActivity, uri)
                // Looping means the ringtone sounds until "stop" or onDestroy calls stopRingtone.
                isLooping = true
                // A synchronous prepare blocks until the source is ready. Failures release the
                // player, then reach Dart as a "ringtone" error.
                prepare()
                start()
            } catch (e: Exception) {
                release()
                throw e
            }
        }
    }

    private fun stopRingtone() {
        try {
            ringPlayer?.stop()
            // Exceptions such as stop on a player in a wrong state are ignored. The field is
            // cleared regardless.
            ringPlayer?.release()
        } catch (_: Exception) {}
        ringPlayer = null
    }

    override fun onDestroy() {
        stopRingtone()
        super.onDestroy()
    }

    private fun dm() = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

    private fun enqueue(url: String, fileName: String, title: String): Long {
        // Clears any earlier entry and file with this name first, so later lookups by name find
        // this new download.
        remove(fileName)
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(title)
            .setDescription(fileName)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setMimeType("application/vnd.android.package-archive")
            .setDestinationInExternalFilesDir(this,
                Environment.DIRECTORY_DOWNLOADS, fileName)
        return dm().enqueue(request)
    }

    // Faqat MANA SHU faylning yuklanishini topadi — local_uri'dagi fayl nomi
    // aniq mos kelishi shart. Bir nechta bo'lsa eng YANGI id olinadi.
    private fun findId(fileName: String): Long? {
        // An unfiltered query lists every download this app can see. Each row is then checked by
        // its local file URI.
        val cursor = dm().query(DownloadManager.Query()) ?: return null
        cursor.use {
            val idCol = it.getColumnIndex(DownloadManager.COLUMN_ID)
            val uriCol = it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            if (idCol < 0 || uriCol < 0) return null
            var best: Long? = null
            while (it.moveToNext()) {
                // Rows without a local URI are skipped, so such a download cannot be found by
                // name.
                val localUri = it.getString(uriCol) ?: continue
                // The leading "/" prevents partial matches: "a.apk" matches ".../a.apk" but not
                // ".../ba.apk".
                if (localUri.endsWith("/" + fileName)) {
                    val id = it.getLong(idCol)
                    // The highest id wins, which is taken as the newest matching download.
                    if (best == null || id > best) best = id
                }
            }
            return best
        }
    }

    private fun status(fileName: String): Map<String, Any?>? {
        val id = findId(fileName) ?: return null
        val cursor = dm().query(DownloadManager.Query().setFilterById(id))
            ?: return null
        cursor.use {
            if (!it.moveToFirst()) return null
            val state = it.getInt(it.getColumnIndexOrThrow(
                DownloadManager.COLUMN_STATUS))
            return mapOf(
                "id" to id,
                "state" to when (state) {
                    DownloadManager.STATUS_SUCCESSFUL -> "done"
                    DownloadManager.STATUS_FAILED -> "failed"
                    DownloadManager.STATUS_PAUSED -> "paused"
                    else -> "running"
                },
                "reason" to it.getInt(it.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_REASON)),
                "downloaded" to it.getLong(it.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                "total" to it.getLong(it.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                "path" to it.getString(it.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_LOCAL_URI))?.let { u ->
                    Uri.parse(u).path
                },
            )
        }
    }

    private fun remove(fileName: String) {
        // Removing the DownloadManager entry comes first. The file is then deleted directly in
        // case it remains in the app's Downloads directory.
        findId(fileName)?.let { dm().remove(it) }
        val f = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            fileName)
        if (f.exists()) f.delete()
    }
}
