/*
 * Posts a follow-up notification for an allowed call that lets the user add the number to a white
 * or black list, or hands it to an overlay first. Numbers are reduced to digits and ignored below
 * seven digits. The digit string also seeds a per-number notification id, whose next two values
 * are the request codes of the two action PendingIntents that open SaveCallerActivity. showQueued
 * can later reuse that id to replace the notification with a confirmation, and contact names are
 * looked up only when contacts permission is granted.
 */
package com.velvovo

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import androidx.core.app.NotificationCompat

object FutureBlockNotification {
    private const val CHANNEL_ID = "allowed_call_actions"

    fun show(context: Context, phoneNumber: String) {
        val appContext = context.applicationContext
        // Only digits count, so "+1 (555) 010-99" becomes "155501099"; fewer than 7 digits means
        // no notification.
        val phone = phoneNumber.filter { it.isDigit() }
        if (phone.length < 7) return

        ensureChannel(appContext)
        // The lookup uses the number as received, not the digit-only form.
        val contactName = contactName(appContext, phoneNumber)
        val id = notificationId(phone)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        val contentIntent = PendingIntent.getActivity(
            appContext,
            id,
            Intent(appContext, MainActivity::class.java),
            flags,
        )

        // Distinct request codes keep the two actions from sharing one PendingIntent, which would
        // otherwise overwrite each other's extras under FLAG_UPDATE_CURRENT.
        val whitelistIntent = listAction(appContext, phone, contactName, id, "whitelist", id + 1)
        val blacklistIntent = listAction(appContext, phone, contactName, id, "blacklist", id + 2)

        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(contactName.ifBlank { "Llamada permitida" })
            .setContentText(phoneNumber)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$phoneNumber\nPuedes guardar este número en la lista blanca o negra."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .addAction(android.R.drawable.ic_input_add, "Lista blanca", whitelistIntent)
            .addAction(android.R.drawable.ic_delete, "Lista negra", blacklistIntent)
            .build()

        appContext.getSystemService(NotificationManager::class.java).notify(id, notification)
    }

    /**
     * The overlay receives the digit-only number, while the fallback notification gets the raw one
     * and repeats the seven-digit check.
     */
    fun showOverlayOrNotification(context: Context, phoneNumber: String) {
        val appContext = context.applicationContext
        val phone = phoneNumber.filter { it.isDigit() }
        if (phone.length < 7) return

        val contactName = contactName(appContext, phoneNumber)
        if (!CallPopupOverlay.showFutureBlock(appContext, phone, contactName)) {
            show(appContext, phoneNumber)
        }
    }

    fun showQueued(context: Context, phone: String, listType: String, notificationId: Int) {
        ensureChannel(context)
        // Any listType other than "whitelist" is described as a block.
        val title = if (listType == "whitelist") "Lista blanca guardada" else "Bloqueo guardado"
        val content = "$phone se agregará a la lista ${if (listType == "whitelist") "blanca" else "negra"}."
        // Posting under the given id replaces any notification already shown with that id, such as
        // the action notification built by show.
        context.getSystemService(NotificationManager::class.java).notify(
            notificationId,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(if (listType == "whitelist") android.R.drawable.checkbox_on_background else android.R.drawable.ic_lock_lock)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun listAction(
        context: Context,
        phone: String,
        name: String,
        notificationId: Int,
        listType: String,
        requestCode: Int,
    ): PendingIntent {
        return PendingIntent.getActivity(
            context,
            requestCode,
            SaveCallerActivity.intent(context, phone, name, listType, notificationId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Returns "" without READ_CONTACTS, when no contact matches, when the cursor is null, or when
     * the query throws.
     */
    private fun contactName(context: Context, phone: String): String {
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return ""
        return runCatching {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)) else "" }
                .orEmpty()
        }.getOrDefault("")
    }

    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Acciones después de llamadas",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Permite guardar llamadas permitidas en la lista blanca o negra."
        }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Keeps the low 14 bits of the hash, giving ids 20000 to 36383; a hash whose low bits are 5
     * gives 20005, and its actions use 20006 and 20007.
     */
    internal fun notificationId(phone: String): Int = 20_000 + (phone.hashCode() and 0x3fff)
}
