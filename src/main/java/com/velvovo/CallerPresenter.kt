/*
 * Shows caller data by trying the overlay first. Only when CallPopupOverlay.show reports false
 * does it post the notification and also try to start FullScreenCallerActivity directly, logging
 * each step to DebugLog.
 */
package com.velvovo

import android.content.Context
import android.content.Intent

object CallerPresenter {
    fun show(context: Context, callerInfo: CallerInfo) {
        DebugLog.add(context, "Mostrando datos de llamante")
        val overlayShown = CallPopupOverlay.show(context, callerInfo)
        DebugLog.add(context, "Overlay mostrado=$overlayShown")

        if (!overlayShown) {
            CallerNotification.show(context, callerInfo)
            DebugLog.add(context, "Notificacion enviada")

            // A direct activity start can fail, so runCatching keeps it from throwing and records
            // the error message instead.
            runCatching {
                val intent = Intent(context.applicationContext, FullScreenCallerActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putCallerInfo(callerInfo)
                }
                context.applicationContext.startActivity(intent)
            }.onSuccess {
                DebugLog.add(context, "FullScreenCallerActivity iniciada")
            }.onFailure {
                DebugLog.add(context, "No se pudo iniciar pantalla: ${it.message}")
            }
        }
    }
}
