package uz.nabijon.nabijon_kassa

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri

/**
 * Asosiy "bildirishnoma" kanalini ilova ichidagi tovush bilan yaratadi.
 *
 * Android tovushni KANAL ichida saqlaydi va kanal yaratilgach tovushini
 * o‘zgartirib bo‘lmaydi, shuning uchun u faqat BIR MARTA yaratiladi.
 * (Agar kanal allaqachon bo‘lsa, hech narsa qilinmaydi.)
 */
object BildirishnomaKanali {
    const val ID = "bildirishnoma"

    fun yarat(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        // The early return keeps the first channel untouched: Android fixes a channel's sound when
        // the channel is created, so a different sound needs a different ID.
        if (nm.getNotificationChannel(ID) != null) return

        // Builds an android.resource URI from the package name and the raw resource id.
        val tovush: Uri = Uri.parse(
            "android.resource://" + c.packageName + "/" + R.raw.bildirishnoma,
        )
        val kanal = NotificationChannel(
            ID,
            "Bildirishnomalar",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            setSound(
                tovush,
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build(),
            )
            enableVibration(true)
        }
        nm.createNotificationChannel(kanal)
    }
}
