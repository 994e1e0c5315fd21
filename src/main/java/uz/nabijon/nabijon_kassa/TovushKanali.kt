package uz.nabijon.nabijon_kassa

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Bildirishnoma tovushlari uchun "t_<id>" kanallarini boshqaradi: har bir
 * tovush MediaStore'dagi o‘z fayli bilan o‘z kanalida saqlanadi.
 */
object TovushKanali {

    // Tovush fayllari saqlanadigan MediaStore papkasi (relative_path).
    private const val PAPKA_YOL = "Notifications/Nabijon boshqaruv/"

    // bizning kanal id namunamiz: "t_" + 12 ta hex
    private val togri = Regex("^t_[0-9a-f]{12}$")

    fun ulan(c: Context, messenger: BinaryMessenger) {
        MethodChannel(messenger, "uz.nabijon/tovush").setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    // {fayl,nom,bayt} → shu tovush bilan kanal yaratiladi
                    "saqla" -> {
                        val fayl = call.argument<String>("fayl")!!
                        val nom = call.argument<String>("nom") ?: "Bildirishnoma"
                        val bayt = call.argument<ByteArray>("bayt")!!
                        saqla(c, fayl, nom, bayt)
                        result.success(null)
                    }
                    // o‘chiriladi: {fayl}
                    "ochir" -> { ochir(c, call.argument<String>("fayl")!!); result.success(null) }
                    // barcha saqlangan kanal id'lari
                    "royxat" -> result.success(royxat(c))
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.error("tovush", e.message, null)
            }
        }
    }

    private fun nm(c: Context) = c.getSystemService(NotificationManager::class.java)

    // ───────── "t_<id>" kanallar boshqaruvi ─────────

    private fun royxat(c: Context): List<String> {
        // RELATIVE_PATH and VOLUME_EXTERNAL_PRIMARY need Android 10 (Q), so older devices report
        // no sounds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        return nm(c)?.notificationChannels?.map { it.id }
            ?.filter { togri.matches(it) }
            ?.filter { mediaTop(c, it) != null } // media ham joyida — haqiqiysi
            ?: emptyList()
    }

    /** "t_<id>" kanalini shu tovush bilan yaratadi (qayta yaratilsa almashadi). */
    private fun saqla(c: Context, fayl: String, nom: String, bayt: ByteArray) {
        // Ids that break the "t_" + 12 hex pattern, and devices below Android 10, are silently
        // ignored. Dart still receives success.
        if (!togri.matches(fayl) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // tovush media faylda: bor bo‘lsa o‘sha, bo‘lmasa yangisi yoziladi
        val uri = mediaTop(c, fayl) ?: mediaYoz(c, fayl, bayt) ?: return
        nm(c)?.apply {
            // eski (boshqa tovushli) o‘sha id'ni tozalab, yangisini yaratamiz
            deleteNotificationChannel(fayl)
            createNotificationChannel(
                NotificationChannel(fayl, "🔔 $nom", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(uri, AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                enableVibration(true)
            })
        }
    }

    /** Kanalning o‘zini ham, media faylini ham o‘chiradi. */
    private fun ochir(c: Context, fayl: String) {
        if (!togri.matches(fayl) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        nm(c)?.deleteNotificationChannel(fayl)
        // The media file is deleted even if no channel with this id existed.
        mediaTop(c, fayl)?.let { c.contentResolver.delete(it, null, null) }
    }

    // ───────── media (is_notification) qismi — Android 10+ ─────────

    private fun kolleksiya(): Uri =
        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /** MediaStore'da shu fayl nomli (notification) yozuvni topadi. */
    private fun mediaTop(c: Context, fayl: String): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val cur = c.contentResolver.query(kolleksiya(),
            arrayOf(MediaStore.Audio.Media._ID),
            "${MediaStore.Audio.Media.DISPLAY_NAME}=? AND ${MediaStore.Audio.Media.RELATIVE_PATH}=?",
            arrayOf("$fayl.wav", PAPKA_YOL), null) ?: return null
        // Only the first matching row is used.
        cur.use { if (it.moveToFirst()) return ContentUris.withAppendedId(kolleksiya(), it.getLong(0)) }
        return null
    }

    /** Faylni MediaStore'ga yozadi (IS_NOTIFICATION) va URI ni qaytaradi. */
    private fun mediaYoz(c: Context, fayl: String, bayt: ByteArray): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val resolver = c.contentResolver
        val vals = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "$fayl.wav")
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav")
            put(MediaStore.Audio.Media.RELATIVE_PATH, PAPKA_YOL)
            put(MediaStore.Audio.Media.IS_NOTIFICATION, 1)
            // IS_PENDING = 1 hides the entry from other apps until the bytes are written.
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(kolleksiya(), vals) ?: return null
        // If no stream opens, the pending row is deleted so no empty entry is left behind.
        resolver.openOutputStream(uri)?.use { it.write(bayt) } ?: run {
            resolver.delete(uri, null, null)
            return null
        }
        // Clearing IS_PENDING publishes the finished file.
        resolver.update(uri, ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) },
            null, null)
        return uri
    }

}
