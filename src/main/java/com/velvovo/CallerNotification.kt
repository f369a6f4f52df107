/*
 * Builds and posts a high-priority call notification with caller details, whose tap and
 * full-screen intent both open FullScreenCallerActivity. show first ensures the channel exists on
 * Android O and later, then packs the CallerInfo into the activity intent with putCallerInfo, and
 * the activity reads it back with getCallerInfo, so the extra keys in those two extensions must
 * stay identical. A single fixed notification id means each new call replaces the previous one.
 */
package com.velvovo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object CallerNotification {
    private const val CHANNEL_ID = "incoming_caller_lookup"
    /**
     * Also used as the PendingIntent request code, so with FLAG_UPDATE_CURRENT the same
     * PendingIntent is reused and its extras are overwritten with the latest caller.
     */
    private const val NOTIFICATION_ID = 5699

    fun show(context: Context, callerInfo: CallerInfo) {
        val appContext = context.applicationContext
        ensureChannel(appContext)

        val intent = Intent(appContext, FullScreenCallerActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putCallerInfo(callerInfo)
        }

        val pendingIntent = PendingIntent.getActivity(
            appContext,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Falls back when both names are empty: " " trims to "" and becomes "Llamada entrante".
        val title = "${callerInfo.nombre} ${callerInfo.apellido}".trim().ifBlank { "Llamada entrante" }
        val text = "Numero: ${callerInfo.numeroLlamante}"

        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(appContext, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(appContext)
        })
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(buildDetails(callerInfo)))
            .setPriority(Notification.PRIORITY_MAX)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .build()

        // Failures from getting the manager or posting are swallowed here.
        try {
            val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, notification)
        } catch (_: Throwable) {
        }
    }

    private fun ensureChannel(context: Context) {
        // Channels exist only from API 26, so older devices skip this and use the builder's
        // priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Llamadas identificadas",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Muestra datos del llamante cuando entra una llamada."
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    /**
     * Email and address lines are dropped when blank, so with only a number the result is the
     * single line "Numero: ...".
     */
    private fun buildDetails(callerInfo: CallerInfo): String {
        return listOf(
            "Numero: ${callerInfo.numeroLlamante}",
            "Correo: ${callerInfo.correo}".takeIf { callerInfo.correo.isNotBlank() },
            "Direccion: ${callerInfo.direccion}".takeIf { callerInfo.direccion.isNotBlank() },
        )
            .filterNotNull()
            .joinToString("\n")
    }
}

fun Intent.putCallerInfo(callerInfo: CallerInfo): Intent {
    putExtra("numero_llamante", callerInfo.numeroLlamante)
    putExtra("nombre", callerInfo.nombre)
    putExtra("apellido", callerInfo.apellido)
    putExtra("correo", callerInfo.correo)
    putExtra("direccion", callerInfo.direccion)
    return this
}

/**
 * Missing extras become empty strings, so an intent without caller data still yields a CallerInfo
 * with every field "".
 */
fun Intent.getCallerInfo(): CallerInfo {
    return CallerInfo(
        numeroLlamante = getStringExtra("numero_llamante").orEmpty(),
        nombre = getStringExtra("nombre").orEmpty(),
        apellido = getStringExtra("apellido").orEmpty(),
        correo = getStringExtra("correo").orEmpty(),
        direccion = getStringExtra("direccion").orEmpty(),
    )
}
